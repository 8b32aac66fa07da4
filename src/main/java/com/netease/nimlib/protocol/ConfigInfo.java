package com.netease.nimlib.protocol;

/**
 * The quiet-hours setting the server keeps for the account: whether it is on, its mode, and its
 * start and end times of day.
 */
public class ConfigInfo {

    /**
     * Only setters exist here. The values are kept as given, with no check of hour or minute
     * ranges or of their order.
     */
    private boolean modeFlag;
    private boolean open;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;

    public void setModeFlag(boolean modeFlag) {
        this.modeFlag = modeFlag;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }
}
