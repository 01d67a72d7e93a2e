/*
 * Process-wide holder of the current user and vehicle that builds request packets. Each request
 * method passes the stored User and Vehicle, plus fixed extra arguments, to its own DataService
 * and returns the bytes that come back. setUser and setVehicle must be called first, since the
 * fields are passed as they are, null included.
 */
package com.galravio.bysk.utils;

import com.galravio.bysk.bean.BackFile;
import com.galravio.bysk.bean.Search;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.service.DataService;

import java.util.Map;

/**
 * 当前用户和车辆的平台请求，由 DataService 组包
 */
public class CommandUtils {
    private static CommandUtils sCommandUtils;
    private final DataService mDataService = new DataService();
    private User mUser;
    private Vehicle mVehicle;

    /**
     * Synchronized lazy creation gives one shared instance even if first calls overlap.
     */
    public static synchronized CommandUtils getCommandUtils() {
        if (sCommandUtils == null) {
            sCommandUtils = new CommandUtils();
        }
        return sCommandUtils;
    }

    public void setUser(User user) {
        mUser = user;
    }

    public void setVehicle(Vehicle vehicle) {
        mVehicle = vehicle;
    }

    public Vehicle getVehicle() {
        return mVehicle;
    }

    public Map<String, Integer> getTypeMap() {
        // Hands out the DataService's own map; no copy is made here.
        return mDataService.typeMap;
    }

    public void setRegister(boolean register) {
        // Writes the flag straight into the DataService that every request here uses.
        mDataService.isRegist = register;
    }

    public byte[] register() {
        return mDataService.register(mUser);
    }

    public byte[] realMediaReq(int channel, int codetype) {
        // Passes a fixed 0 as the fourth argument.
        return mDataService.realMediaReq(mUser, mVehicle, channel, 0, codetype);
    }

    public byte[] realMediaCtrl(int channel, int ctrlcmd) {
        // Passes null and 1 along with the command, in an argument order unlike realMediaReq.
        return mDataService.realMediaCtrl(mVehicle, ctrlcmd, null, mUser, 1, channel);
    }

    public byte[] devRecordQuery(Search search) {
        return mDataService.videoFileSearch(search, mVehicle, mUser);
    }

    public byte[] devRecReq(BackFile.ListFile listFile) {
        return mDataService.videoFile(listFile, mVehicle, mUser);
    }

    public byte[] cmdReqHeart(String id) {
        return mDataService.cmdReqHeart(mUser, id);
    }

    /**
     * 对讲请求，datatype 2 为双向对讲
     */
    public byte[] realTalkBack() {
        return mDataService.realTalkBack(mUser, mVehicle, 2);
    }

    /**
     * 关闭对讲，ctrlcmd 4 为关闭双向对讲
     */
    public byte[] realTalkBackCtrl(int codetype) {
        // Passes the talkSession held by the same DataService.
        return mDataService.realTalkBackCtrl(mVehicle, 4, mDataService.talkSession, mUser, codetype);
    }
}
