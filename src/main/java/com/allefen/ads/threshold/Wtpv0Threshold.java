package com.allefen.ads.threshold;

import com.allefen.ads.predictor.FillPredictor;
import com.allefen.util.TimeUtil;

public class Wtpv0Threshold {

    /**
     * The average of the hourly max fills of the 24 hours before refTime.
     */
    public float calculate(long refTime) {
        float[] maxFills = FillPredictor.getHourlyThresholds(TimeUtil.hoursBefore(refTime, 1), 1);
        float sum = 0;
        for (float maxFill : maxFills) {
            sum += maxFill;
        }
        // Hours with no fill add 0 but still count in the length. For example, (3 + 1.8) / 24 =
        // 0.2.
        return sum / maxFills.length;
    }
}
