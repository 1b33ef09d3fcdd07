/*
 * Callbacks through which PedometerController reports readiness, live step broadcasts and step
 * totals loaded from the database.
 */
package com.lorvimex.androidsensor.pedometer;

public interface IPedometerCallback {

    void onActivityCreated();

    void onStepCount(int totalStep);

    void onStepCountToday(int stepToday);

    void onStepDetect();

    void onLoadTotalStepToday(int totalStepToday);

    void onLoadPrevStepCount(int totalStepPrevious);

    void onLoadTotalStepCount(int totalStepBooted);
}
