/*
 * Holds the time window of a transition and turns the current time into a progress rate. Setting
 * the current time recomputes the rate through calcRate, which subclasses override to also rebuild
 * the front and back layers.
 */
package com.bellatra.theta.movie.transition;

public class Transition {
    protected int startTime;
    protected int endTime;
    protected int currentTime;
    protected float transitionRate;
    protected TransitionTextureType front;
    protected TransitionTextureType back;

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;

        calcRate();
    }

    public TransitionTextureType getFront() {
        return front;
    }

    public void setFront(TransitionTextureType front) {
        this.front = front;
    }

    public TransitionTextureType getBack() {
        return back;
    }

    public void setBack(TransitionTextureType back) {
        this.back = back;
    }

    /**
     * Computes rate = (current - start) / (end - start), with no clamping. For example, start
     * 1000, end 3000 and current 1500 give 0.25, while current 3500 gives 1.25. When start equals
     * end, the rate keeps its previous value, which starts at 0.
     */
    protected void calcRate() {
        if(endTime - startTime == 0) {
            return;
        }
        transitionRate = (float)(currentTime - startTime) / (endTime - startTime);
    }
}
