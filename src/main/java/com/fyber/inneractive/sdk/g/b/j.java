/*
 * Interface with a nested a_2 callback type and three methods.
 */
package com.fyber.inneractive.sdk.g.b;

public interface j extends b<j.a_2> {

    interface a_2 extends m {
        void a();
    }

    void z();

    void d(boolean enabled);

    void a(float value);
}
