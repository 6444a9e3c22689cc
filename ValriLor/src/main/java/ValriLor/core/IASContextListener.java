/*
 * ASContext calls contextChanged on each registered listener whenever the active project is set.
 */
package ValriLor.core;

public interface IASContextListener {
    public void contextChanged (ASContextEvent event);
}
