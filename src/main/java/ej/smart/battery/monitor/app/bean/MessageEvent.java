package ej.smart.battery.monitor.app.bean;

/**
 * 通知Fragment更新温度显示
 */
public class MessageEvent {
}
