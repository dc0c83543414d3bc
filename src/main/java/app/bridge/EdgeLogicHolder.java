/*
 * Holds the single shared EdgeLogic, starting with pageLoaded false.
 */
package app.bridge;

public abstract class EdgeLogicHolder {
    public static final EdgeLogic instance = new EdgeLogic();

    static {
        instance.pageLoaded = false; // 初始非已加载
    }
}
