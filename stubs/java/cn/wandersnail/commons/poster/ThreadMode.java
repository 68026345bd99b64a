/*
 * Stand-in for the EasyBLE commons library (cn.wandersnail:commons-android), which no registry
 * here serves: only the members this app calls.
 */
package cn.wandersnail.commons.poster;

public enum ThreadMode {
    UNSPECIFIED, POSTING, MAIN, BACKGROUND
}
