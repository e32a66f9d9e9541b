/*
 * Hides a text message at the end of image bytes and reads it back. writeMsg2FileEnd reads the
 * whole file, appends the UTF-8 message and then its length as a 4-byte big-endian trailer through
 * writeMsg2PicEnd, and overwrites the same file. readFileEndMsg and readBitmapEndMsg take the last
 * four bytes as the length and return the bytes just before them. writeMsg2PNG instead rebuilds a
 * PNG's IEND chunk with the message inside, ending it with the same length trailer.
 */
package com.prinodex.app.frame.paint.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class FileMsgUtil {

    private static final String TAG = FileMsgUtil.class.getName();

    private FileMsgUtil() {}

    /**
     * 判断文件是否为PNG
     * @param file 需要判断的文件
     * @return true，当传入的文件是PNG格式
     * * false，当传入的文件不是PNG格式
     * @throws Exception 流读写出错
     */
    public static boolean isPNG(File file) throws Exception {
        if( !file.exists() || !file.isFile() ) {
            return false;
        }

        BufferedInputStream bis = null;
        byte[] temp = new byte[8];
        bis = new BufferedInputStream(new FileInputStream(file));

        // Reads only the first 8 bytes; a shorter file leaves zeros in temp and fails the
        // signature check.
        bis.read(temp);
        bis.close();

        return ByteUtil.PNG.equals(ByteUtil.byte2hex(temp));
    }

    /**
     * 把信息拼接到图片的最后
     * @param originFile 被写入信息的原文件
     * @param msg 需要写入的信息
     * @return 写入信息后的新文件
     * @throws Exception 读写流出错
     */
    public static File writeMsg2FileEnd(File originFile, String msg) throws Exception {
        if( !originFile.exists() || !originFile.isFile() ) {
            return null;
        }

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(originFile));
        // available() serves as the file size here, so the whole file is loaded into memory at
        // once.
        byte[] picByte = new byte[bis.available()];

        bis.read(picByte);
        bis.close();

        byte[] newByteData = writeMsg2PicEnd(picByte, msg);

        // Returns null rather than writing when the new data is not longer than the original.
        if( newByteData != null && newByteData.length <= picByte.length ) {
            return null;
        }

        // Overwrites the original file in place; the returned File is the argument itself.
        return writeBytes(originFile, newByteData);
    }

    /**
     * 把信息写入PNG的IEND块
     * @param originFile PNG格式的原图片文件
     * @param msg 写入的 msg (key=value)
     * @return 写入完成后的图片字节数据
     * @throws Exception 读写流出错
     */
    private static byte[] writeMsg2PNG(File originFile, String msg) throws Exception {
        if( !originFile.exists() || !originFile.isFile() ) {
            return null;
        }

        long fileLength = originFile.length();

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(originFile));
        // Marking with the file length lets reset return to the first byte after the chunk scan
        // has read past IEND.
        bis.mark((int)fileLength); // 为使用reset准备标记
        byte[] readByte = new byte[8]; // 每次读取的数组

        int position = 0;

        // 读取标记
        bis.read(readByte);
        if( !ByteUtil.PNG.equals(ByteUtil.byte2hex(readByte)) ) { // 判断是否为PNG
            bis.close();
            return null;
        }
        position += 8;

        int iendDataLength = -1;
        byte[] iendData = null;
        // Each pass reads one chunk: a 4-byte length, a 4-byte type, the data and a 4-byte CRC.
        while(position < fileLength) {

            byte[] dataLengthBytes = new byte[4];
            // 读取4个字节（块的4字节长度）
            bis.read(dataLengthBytes);
            position += 4;

            // 块的数据内容长度
            int dataLength = Integer.parseInt(ByteUtil.byte2hex(dataLengthBytes), 16);

            byte[] chunkTypeByte = new byte[4];
            // 读取4个字节（块的名称）
            bis.read(chunkTypeByte);

            // 块的类型
            String chunkTypeString = ByteUtil.byte2hex(chunkTypeByte);

            // 读取块中的数据内容
            byte[] contextData = new byte[dataLength];
            bis.read(contextData);

            // 读取4字节的CRC
            bis.read(new byte[4]);
            // Advances past the type, data and CRC; the length field was counted above.
            position += (4 + dataLength + 4);

            // 是IDAT块，跳过
            if( ByteUtil.IDAT.equals(chunkTypeString) ) {
                // Chunks other than IEND are only read past; the loop stops at IEND.
                continue;
            } else if( ByteUtil.IEND.equals(chunkTypeString) ) { // 是IEND，合并
                // 设置变量
                iendDataLength = dataLength;
                iendData = Arrays.copyOf(contextData, dataLength);
                break;
            }
        }

        byte[] msgBytes = msg.getBytes("UTF-8");

        int msgLength = msgBytes.length;

        // The new IEND length field covers the old IEND data plus the message.
        String endDataLengthHexString = ByteUtil.decToHexString(iendDataLength + msgLength, 4);

        String endMsgLengthHexString = ByteUtil.decToHexString(msgLength, 4);

        byte[] endMsgLengthBytes = ByteUtil.hexStringToBytes(endDataLengthHexString);

        byte[] endChunkTypeBytes = ByteUtil.hexStringToBytes(ByteUtil.IEND);

        byte[] endMsgBytes = ByteUtil.concatByteArr(iendData, msgBytes);

        // The four bytes in the CRC position hold the message length, so readByteArrEndMsg can
        // read this layout too.
        byte[] endCRCBytes = ByteUtil.hexStringToBytes(endMsgLengthHexString);

        byte[] endChunk = ByteUtil.concatByteArr(endMsgLengthBytes, endChunkTypeBytes, endMsgBytes, endCRCBytes);

        // IEND块之前需要保留的字节数
        int length2End = position - 4 - 4 - iendDataLength - 4;

        // Bytes from the file start up to IEND's length field: for a 100-byte file ending in an
        // empty IEND, position is 100, and 100 - 4 - 4 - 0 - 4 gives 88.
        byte[] msgBeforeChunkTypeBytes = new byte[length2End]; // 准备读取需要保留的字节数据

        bis.reset();

        bis.read(msgBeforeChunkTypeBytes);

        // 合并 IEND 之前的字节数据 与 新的IEND块
        byte[] resByte = ByteUtil.concatByteArr(msgBeforeChunkTypeBytes, endChunk);

        bis.close();
        return resByte;
    }

    /**
     * 把信息及其4字节长度拼接到字节数据的最后
     * @param headByte 原字节数据
     * @param msg 需要写入的信息
     * @return 拼接后的字节数据
     * @throws UnsupportedEncodingException 编码出错
     */
    private static byte[] writeMsg2PicEnd(byte[] headByte, String msg) throws UnsupportedEncodingException {
        // Resulting layout: the original bytes, the message bytes, then the length as 4 big-endian
        // bytes; a 5-byte message ends with 00 00 00 05.
        byte[] endByte = msg.getBytes("UTF-8");
        String lengthHexString = ByteUtil.decToHexString(endByte.length, 4);
        byte[] lengthBytes = ByteUtil.hexStringToBytes(lengthHexString);
        return ByteUtil.concatByteArr(headByte, endByte, lengthBytes);
    }

    /**
     * 读取文件the end msg
     * @param originFile 被读取信息的原文件
     * @exception Exception 读写流出错
     */
    public static String readFileEndMsg(File originFile) throws Exception {
        if( !originFile.exists() || !originFile.isFile() ) {
            return null;
        }

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(originFile));

        byte[] picByte = new byte[bis.available()];
        bis.read(picByte);

        bis.close();
        return readByteArrEndMsg(picByte);
    }

    /**
     * 读取bitmap图片the end msg
     * @param bitmap 被读取信息的图片
     */
    public static String readBitmapEndMsg(Bitmap bitmap) {
        byte[] picByte = bitmap2Bytes(bitmap);
        return readByteArrEndMsg(picByte);
    }

    /**
     * 读取byte[] the end msg
     * @param byteArr 被读取信息字节数组
     */
    private static String readByteArrEndMsg(byte[] byteArr) {
        // The trailer is the last four bytes; an array shorter than four makes copyOfRange throw.
        byte[] numberBytes = Arrays.copyOfRange(byteArr, byteArr.length - 4, byteArr.length);

        int endMsgLength = -1;

        try {
            // Eight hex digits above 7FFFFFFF overflow int, so parseInt throws and null is
            // returned.
            endMsgLength = Integer.parseInt(ByteUtil.byte2hex(numberBytes), 16);
        } catch( NumberFormatException e ) {
            Log.e(TAG, e.getMessage());
            return null;
        }

        // The message must fit before the trailer: with 100 bytes and length 10 the message is
        // bytes 86 to 95.
        if( endMsgLength >= byteArr.length - 4 ) {
            return null;
        }

        byte[] msgBytes = Arrays.copyOfRange(byteArr, byteArr.length - 4 - endMsgLength, byteArr.length - 4);

        // Decodes with the platform default charset, which is UTF-8 on Android.
        return new String(msgBytes);
    }

    /**
     * bitmap转换成byte数组
     * @param bitmap 需要转换的bitmap图片
     * @return byte数组
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        // Copies the raw pixel memory in the bitmap's own config layout, not an encoded image
        // file.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    private static File writeBytes(String path, byte[] bytes) throws IOException {
        File file = new File(path);
        synchronized (file) {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path));
            bos.write(bytes);

            bos.flush();
            bos.close();
            Log.e("writeMsg", "输入文件成功");
        }
        return file;
    }

    private static File writeBytes(File orFile, byte[] bytes) throws IOException {
        // Only writers that lock this same File instance are serialized; FileOutputStream
        // truncates the file before writing.
        synchronized (orFile) {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(orFile));
            bos.write(bytes);
            bos.flush();
            bos.close();
            Log.e("writeMsg", "输入文件成功");
        }
        return orFile;
    }
}
