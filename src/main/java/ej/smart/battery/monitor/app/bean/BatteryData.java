/*
 * Plain holder for one battery reading, with a getter and setter per field and no checks; every
 * field starts at zero. Fragment1 turns each reading into display text, which fixes how several
 * fields are read, as noted on them.
 */
package ej.smart.battery.monitor.app.bean;

public class BatteryData {
    private int id;
    private float totalVoltage;
    private float fullCapacity;
    /**
     * A positive value makes Fragment1 show this current with a + sign; it is preferred over
     * outCurrent when both are positive.
     */
    private float inCurrent;
    /**
     * Used only when inCurrent is not positive; a positive value is shown with a - sign.
     */
    private float outCurrent;
    /**
     * Displayed with the sign taken from whichever current was chosen, not decided by this value.
     */
    private float power;
    /**
     * Shown as is when the unit preference value is 0, otherwise converted with × 1.8 + 32, so 25
     * shows as 77.0.
     */
    private float temperature;
    private int cycleCount;
    private float fullVoltage;
    private float underVoltage;
    private int fullProtectDelay;
    private int underProtectDelay;
    /**
     * Percent; the gauge clamps it to 0..100, so 120 turns the needle as far as 100 does while the
     * text still reads 120%.
     */
    private int soc;
    private float remainCapacity;
    /**
     * Minutes, displayed as hours and minutes: 125 becomes 2h 5m.
     */
    private int remainTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getTotalVoltage() {
        return totalVoltage;
    }

    public void setTotalVoltage(float totalVoltage) {
        this.totalVoltage = totalVoltage;
    }

    public float getFullCapacity() {
        return fullCapacity;
    }

    public void setFullCapacity(float fullCapacity) {
        this.fullCapacity = fullCapacity;
    }

    public float getInCurrent() {
        return inCurrent;
    }

    public void setInCurrent(float inCurrent) {
        this.inCurrent = inCurrent;
    }

    public float getOutCurrent() {
        return outCurrent;
    }

    public void setOutCurrent(float outCurrent) {
        this.outCurrent = outCurrent;
    }

    public float getPower() {
        return power;
    }

    public void setPower(float power) {
        this.power = power;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public int getCycleCount() {
        return cycleCount;
    }

    public void setCycleCount(int cycleCount) {
        this.cycleCount = cycleCount;
    }

    public float getFullVoltage() {
        return fullVoltage;
    }

    public void setFullVoltage(float fullVoltage) {
        this.fullVoltage = fullVoltage;
    }

    public float getUnderVoltage() {
        return underVoltage;
    }

    public void setUnderVoltage(float underVoltage) {
        this.underVoltage = underVoltage;
    }

    public int getFullProtectDelay() {
        return fullProtectDelay;
    }

    public void setFullProtectDelay(int fullProtectDelay) {
        this.fullProtectDelay = fullProtectDelay;
    }

    public int getUnderProtectDelay() {
        return underProtectDelay;
    }

    public void setUnderProtectDelay(int underProtectDelay) {
        this.underProtectDelay = underProtectDelay;
    }

    public int getSoc() {
        return soc;
    }

    public void setSoc(int soc) {
        this.soc = soc;
    }

    public float getRemainCapacity() {
        return remainCapacity;
    }

    public void setRemainCapacity(float remainCapacity) {
        this.remainCapacity = remainCapacity;
    }

    public int getRemainTime() {
        return remainTime;
    }

    public void setRemainTime(int remainTime) {
        this.remainTime = remainTime;
    }
}
