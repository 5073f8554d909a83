package com.fyber.inneractive.sdk.g.b;

/**
 * Only the declared signatures are shown here; nothing is said of what they do.
 */
public interface j extends b<j.a_2> {

    interface a_2 extends m {
        void a();
    }

    void z();

    void d(boolean enabled);

    void a(float value);
}
