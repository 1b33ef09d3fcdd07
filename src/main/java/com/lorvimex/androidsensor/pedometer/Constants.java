/*
 * Defines the pedometer's shared string constants: broadcast action names, preference and step-log
 * key names, intent extra keys, and the preference keys for the service's notification name and
 * body text.
 */
package com.lorvimex.androidsensor.pedometer;

public class Constants {

    /**
     * Interface fields are implicitly public, static and final, so these declarations without
     * final are still constants; PedometerController's receiver filters on these two actions.
     */
    public interface ACTION {
        public static String SENSOR_STEP_COUNTER_ACTION = "com.lorvimex.androidsensor.pedometer.step.counter";
        public static String SENSOR_STEP_DETECTOR_ACTION = "com.lorvimex.androidsensor.pedometer.step.detector";

    }

    public interface SAVE_KEY
    {
        public static final String AUP_SENSOR_PREF_KEY = "aup_pref_key";
        public static final String SENSOR_TYPE        = "aup_sensortype";
        public static final String TOTAL_STEP         = "aup_totalstep";
        public static final String LAST_TODAY_STEP    = "aup_last_today_step";
        public static final String LAST_TOTAL_STEP    = "aup_boot_last_total_step";
        public static final String HAS_RESET          = "aup_has_reset";
        public static final String STEP_LOG           = "aup_steplog";
    }

    /**
     * Extra keys read from step broadcasts and put in the bundle that starts the service.
     */
    public interface DATA_KEY {
        public static String SENSOR_TYPE                = "sensorType";
        public static String TOTAL_STEP                 = "totalstep";
        public static String STEP_TODAY                 = "steptoday";
        public static final String HAS_BOOT             = "hasboot";
    }

    public interface ANDROID_SENSOR_SERVICE {
        public static final String SERVICE_NAME = "aup_service_name";
        public static final String SERVICE_BODY_TEXT = "aup_service_body_text";
    }
}
