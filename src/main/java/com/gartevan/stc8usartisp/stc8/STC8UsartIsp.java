/*
 * Drives an in-system programming session through STC8Prog, keeping the reply payload of each
 * exchange in the shared recv buffer. The calls must come in order. InviteMCU fills recv with the
 * handshake reply, and readChipInfo decodes it and selects stcProtocol. baudrateSet,
 * baudrateCheck, flashErase and flashWrite then send command templates taken from stcProtocol.
 * Each command method writes once, then polls chipRead up to 255 times and compares the first
 * payload byte with a byte stored after the command in its template. flashWriteAsync runs
 * flashWrite on one background thread and posts progress to the main looper.
 */
package com.gartevan.stc8usartisp.stc8;

import android.os.Handler;
import android.os.Looper;

import com.gartevan.stc8usartisp.managers.LogManager;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class STC8UsartIsp {
    private STC8Db.StcProtocol stcProtocol;
    private byte[] recv;
    private byte chipVersion;
    private final STC8Prog stc8Prog;
    private final LogManager logManage;

    private ExecutorService executorService;
    private Handler mainHandler;
    public STC8Prog getStc8Prog() {
        return stc8Prog;
    }
    public String getUID() {
        return uid;
    }

    private  String uid;
    public STC8UsartIsp(UsbSerialPort usbSerialPort, LogManager logManage) {
        this.logManage = logManage;
        recv = new byte[255];
        stc8Prog = new STC8Prog(usbSerialPort,logManage);
        mainHandler = new Handler(Looper.getMainLooper());
        executorService = Executors.newSingleThreadExecutor();
    }
    public int InviteMCU(){
        int result;
        result = stc8Prog.chipDetect(recv);
        if(result == 0){
            logManage.add("握手成功");
        }else
        {
            logManage.add("握手失败");
        }
        return result;
    }
    public ChipInfo readChipInfo(){

        ChipInfo chipInfo;
        STC8Db.StcModel stcModel;

        chipInfo = new ChipInfo();
        /* read chip code */
        int chipCode;
        // The chip code is the big-endian pair recv[20], recv[21], so bytes 12 34 give the text
        // "1234". An unknown code or protocol returns early with the remaining fields unset; for
        // an unknown code stcProtocol is not assigned.
        chipCode = ((recv[20] & 0xFF) << 8) | (recv[21] & 0xFF);

        chipInfo.setChipCode(String.format("%04X",chipCode));

        stcModel = STC8Db.modelLookup(chipCode);
        if(stcModel != null )
            chipInfo.setMCUType(stcModel.name);
        else {
            chipInfo.setMCUType(String.format("unknown code: %04X",chipCode));
            return chipInfo;
        }

        /* load stc protocols at model */
        this.stcProtocol = STC8Db.protocolLookup(stcModel.protocol);
        if(this.stcProtocol != null)
            chipInfo.setProtocol(this.stcProtocol.name);
        else {
            chipInfo.setProtocol(String.format("unsupported protocol: %04X",stcModel.protocol));
            return chipInfo;
        }

        /* read firmware version */
        this.chipVersion = this.recv[17];
        chipInfo.setFWVersion(String.format("%d.%d.%d%c",
                this.recv[17] >> 4, this.recv[17] & 0xF, this.recv[22] & 0xF, (char) this.recv[18]));

        /* read fosc */
        long fosc = ((long) (this.recv[stcProtocol.infoPosFosc] & 0xFF) << 24) | ((long) (this.recv[stcProtocol.infoPosFosc + 1] & 0xFF) << 16)
                | ((long) (this.recv[stcProtocol.infoPosFosc + 2] & 0xFF) << 8) | (this.recv[stcProtocol.infoPosFosc + 3] & 0xFF);
        // The four bytes at infoPosFosc form a big-endian unsigned value, so 01 6E 36 00 is
        // 24000000. Four 0xFF bytes are reported as unadjusted.
        if (fosc == 0xFFFFFFFFL) {
            chipInfo.setChipFosc("unadjusted");
        } else {
            chipInfo.setChipFosc(String.valueOf(fosc));
        }
        return chipInfo;
    }
    /* baudrate set */
    public int baudrateSet() {
        int ret;
        // The template's last byte is the expected reply command, so only the bytes before it are
        // sent. Byte 1 is replaced by recv[4] from the handshake reply, and bytes 3 and 4 by FF
        // and CC. Returns 0 on a matching reply, -1 on another command byte, and 1 if 255 reads
        // yield nothing.
        byte len = (byte)(this.stcProtocol.baudSwitch.length - 1);
        byte[] snd_temp = new byte[255];
        System.arraycopy(stcProtocol.baudSwitch,0, snd_temp, 0, len);
        snd_temp[1] = recv[4];
        snd_temp[3] = (byte)0xFF;
        snd_temp[4] = (byte)0xCC;
        logManage.add("匹配波特率...");
        stc8Prog.chipWrite(snd_temp, len);

        for (int i = 0; i < 255; i++) {
            ret = stc8Prog.chipRead(this.recv);
            if(ret > 0){
                if(recv[0] == stcProtocol.baudSwitch[len]){
                    logManage.add("波特率匹配完成");
                    return 0;
                }else{
                    logManage.add("波特率无法匹配");
                    return -1;
                }
            }
        }
        return 1;
    }
    /* baudrate check */
    public int baudrateCheck() {
        int ret;
        byte len = (byte)(stcProtocol.baudCheck.length - 1);
        byte[] snd_temp = new byte[255];
        System.arraycopy(stcProtocol.baudCheck, 0, snd_temp, 0, len);
        // When the firmware version byte is below 'r', compared as signed bytes, only the first
        // template byte is sent; otherwise the whole command part is sent.
        if (chipVersion < (byte)'r') {
            stc8Prog.chipWrite(snd_temp, 1);
        } else {
            stc8Prog.chipWrite(snd_temp, len);
        }

        for (int i = 0; i < 255; i++) {
            ret = stc8Prog.chipRead(recv);
            if(ret > 0){
                if(recv[0] == stcProtocol.baudCheck[len]){
                    return 0;
                }else{
                    System.out.println("baudrate_check read unmatched");
                    return -1;
                }
            }
        }
        return 1;

    }

    public int flashErase() {
        int ret;
        byte len = (byte)(stcProtocol.flashErase.length - 1);
        byte[] snd_temp = new byte[255];
        System.arraycopy(stcProtocol.flashErase, 0, snd_temp, 0, len);
        logManage.add("尝试擦除旧固件...");
        stc8Prog.chipWrite(snd_temp,len);
        for (int i = 0; i < 255; i++) {
            ret = stc8Prog.chipRead(recv);
            if(ret > 0){
                // On success the seven payload bytes after the command byte become the UID as 14
                // uppercase hex digits.
                if(recv[0] == stcProtocol.flashErase[len]){
                    // get uid
                    byte[] uid = Arrays.copyOfRange(recv, 1, 1+7);

                    StringBuilder builder = new StringBuilder();
                    for (byte b : uid) {
                        builder.append(String.format("%02X", b));
                    }
                    this.uid = builder.toString();
                    return 0;
                }
                System.out.println("erase_flash read unmatched");
                return -1;
            }
        }
        return 1;
    }
    /**
     * Receives progress as a whole percentage from 0 to 100.
     */
    public interface ProgressCallback {
        void onProgressUpdate(int progress);
    }

    // 回调接口定义，用于传递结果
    public interface ResultCallback {
        void onResult(int result);
    }
    /**
     * Tasks run one at a time on the single executor thread, so queued writes never overlap.
     * Progress is posted to the main looper, while resultCallback runs on the executor thread and
     * may be null.
     */
    public void flashWriteAsync(byte[] fw_data, int fw_len, ProgressCallback progressCallback, ResultCallback resultCallback) {
        executorService.execute(() -> {
            int result = flashWrite(fw_data, fw_len, progress -> mainHandler.post(() -> progressCallback.onProgressUpdate(progress)));
            if (resultCallback != null) {
                resultCallback.onResult(result);
            }
        });
    }

    public int flashWrite(byte[] fw_data, int fw_len, ProgressCallback progressCallback) {
        // Requires 0 < fw_len <= fw_data.length; otherwise it logs and returns -1. Replies go to a
        // local buffer, so the field recv is left untouched.
        if(fw_data !=null && fw_data.length >= fw_len && fw_len > 0) {
            int addr = 0;
            int ret;
            byte[] recv = new byte[255];
            byte[] snd_temp = new byte[255];
            // The template's last two bytes are the expected reply command and page, so only the
            // bytes before them form the command header.
            byte len = (byte) (stcProtocol.flashWrite.length - 2);
            System.arraycopy(stcProtocol.flashWrite, 0, snd_temp, 0, len);
            logManage.add("开始写入固件操作...");
            progressCallback.onProgressUpdate(0);
            logManage.add("检测到固件长度：" + fw_len);

            try  {
                while (addr < fw_len) {
                    // Each chunk carries its start address big-endian in bytes 1 and 2 and up to
                    // 128 data bytes from offset 5. For fw_len 300 the chunks start at 0x0000,
                    // 0x0080 and 0x0100 with 128, 128 and 44 bytes, and progress reports 42, 85
                    // and 100.
                    snd_temp[1] = (byte) ((addr >> 8) & 0xFF);
                    snd_temp[2] = (byte) (addr & 0xFF);
                    int bytes_to_send = Math.min(128, fw_len - addr);
                    for (int i = 0; i < bytes_to_send; i++) {
                        snd_temp[5 + i] = fw_data[addr + i];
                    }
                    stc8Prog.chipWrite(snd_temp, bytes_to_send + 5);

                    boolean valid_response = false;
                    // Replies whose command or page byte doesn't match are skipped and reading
                    // continues; 255 reads without a match abort with -1.
                    for (int i = 0; i < 255; i++) {

                        ret = stc8Prog.chipRead(recv);
                        if (ret > 0) {
                            /* check response command and page */
                            int cmdCheck = recv[0] & 0xFF;
                            int pageCheck = recv[1] & 0xFF;
                            int expectedCmd = this.stcProtocol.flashWrite[len] & 0xFF;
                            int expectedPage = this.stcProtocol.flashWrite[len + 1] & 0xFF;

                            if (cmdCheck == expectedCmd && pageCheck == expectedPage) {
                                valid_response = true;
                                break;
                            }
                        }
                    }
                    if (!valid_response) {
                        logManage.add("错误: 写入地址 " + addr + " 时未收到有效响应");
                        return -1;
                    }

                    addr += bytes_to_send;
                    float progress = (float) (addr * 100.0 / fw_len);
                    progressCallback.onProgressUpdate((int) progress);
                }
                progressCallback.onProgressUpdate(100);
                logManage.add("固件写入操作完成");
                return 0;
            } catch (Exception e) {
                logManage.add("异常: " + e.getMessage());
                e.printStackTrace();
                return -1;
            }
        }
        logManage.add("错误: 无效的内存数据或长度");
        return -1;
    }
}
