package norrira.com.cn.deling.bean;

/**
 * A door key the page hands over: the lock device's id (pid) and the lock's id.
 */
public class KeyInfo {
    private String pid;
    private String lock_id;

    public String getPid() {
        return pid;
    }

    public String getLockId() {
        return lock_id;
    }
}
