/*
 * Plain holder for a code string and a delay in seconds, set and read through accessors; code
 * starts null and the delay starts at 0.
 */
package taltezo.common.hybridframe.data;

public class MotionData {
    private String code;
    private int secondsOfDelay;

    public MotionData() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getSecondsOfDelay() {
        return secondsOfDelay;
    }

    public void setSecondsOfDelay(int secondsOfDelay) {
        this.secondsOfDelay = secondsOfDelay;
    }
}
