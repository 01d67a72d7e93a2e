/*
 * Plain holder of one vehicle's fields, including its terminal number, the camera channel list
 * text, and state and ACC integers.
 */
package com.galravio.bysk.bean;

public class Vehicle {
    public String vid;
    public String terminalNo;
    public String type;
    public String SpecialSign;
    /**
     * 视频通道列表，如 "[1,2,3,4]"
     */
    public String cameraLine;
    public int state;
    public int ACC;
}
