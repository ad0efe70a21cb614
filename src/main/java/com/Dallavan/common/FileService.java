/*
 * Manages files in the app's private files directory, centred on one IP file whose name comes from
 * SchedulingConfig. copyAssetToFile seeds that file from an asset on the first run and writes the
 * asset text unchanged. readIpFile reads it back line by line, decoding each line with
 * StrBinaryTurn.BinstrToStr, and writeIpFileData replaces it whole. Read helpers catch their
 * errors and return null, an empty string or the list built so far.
 */
package com.Dallavan.common;

import com.Dallavan.Utils.StrBinaryTurn;
import com.EvvaNo.EvvaNo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class FileService {
	public static final String TAG = "FileService";

	/**
	 * 获得文件绝对路径
	 * 
	 * @param filename
	 * @return
	 */
	public static String GetFilePath(String filename) {
		String filePath = EvvaNo.getContext().getFilesDir().getAbsolutePath();
		makeFileDir(filePath);
		// For example, a filename of ip.data gives the files directory path followed by /ip.data;
		// the name is appended with no check for separators.
		filePath = filePath + "/" + filename;
		LOG.d(TAG, filePath);
		return filePath;
	}

	public static String getFromAssets(String fileName) {
		String result = null;
		try (InputStream in = EvvaNo.getContext().getResources().getAssets().open(fileName)) {
			// 获取文件的字节数
			int lenght = in.available();
			// 创建byte数组
			byte[] buffer = new byte[lenght];
			// 将文件中的数据读到byte数组中
			in.read(buffer);
			// The buffer is sized from available() and filled by one read, then decoded as UTF-8;
			// any exception leaves result null.
			result = EncodingUtils.getString(buffer, "utf-8");
		} catch (java.lang.Exception e) {

			LOG.e(TAG, e.getMessage());
		}
		return result;
	}

	/**
	 * 若ip文件不存在，则从assets复制
	 * 
	 * @param fileName
	 *            assets中的文件名
	 * @return
	 */
	public static int copyAssetToFile(String fileName) {

		// The destination is always the configured IP file, whatever asset name is passed, and an
		// existing file is kept as it is, so the asset is only copied when the file is absent.
		String sIpFilePath = GetFilePath(SchedulingConfig.getIpFileName());
		File fl = new File(sIpFilePath);
		if (fl.isFile()) {
			LOG.d("", "accountSDK init " + sIpFilePath + " is Exist");
		} else {
			// 从assets读取文件内容
			String ipFileContent = getFromAssets(fileName);
			if (ipFileContent == null) {
				LOG.e(TAG, "缺少ASSETS 中 ip.data文件");
				// Without the asset there is nothing to seed the IP file with, so the whole
				// process exits with status -1.
				System.exit(-1);
			}
			// sContent is only logged; the file receives the undecoded asset text, which
			// readIpFile decodes line by line.
			String sContent = StrBinaryTurn.BinstrToStr(ipFileContent);
			LOG.i(TAG, sContent);
			writeFileData(sIpFilePath, ipFileContent);
		}
		return 0;
	}

	public static void makeFileDir(String fileDir) {
		File fl = new File(fileDir);
		if (!fl.isDirectory()) {
			fl.mkdirs();
		}
	}

    public static List<String> readIpFile() {
        List<String> jsonList = new ArrayList<String>();
        try {
            //Get the text file
            BufferedReader file = new BufferedReader(new FileReader(GetFilePath(SchedulingConfig.getIpFileName())));
            String lineStr;
            while ((lineStr = file.readLine()) != null) {

                // Lines equal to "0" and blank lines are skipped before decoding, so they never
                // reach the returned list.
                if (lineStr.equals("0") || lineStr.equals("")) {
                    continue;
                }

                jsonList.add(StrBinaryTurn.BinstrToStr(lineStr));
            }
            file.close();
        } catch (Exception e) {
            // On an exception the list built so far is returned, so a missing file yields an empty
            // list.
            LOG.e("", e.getMessage());
        }
        return jsonList;
    }

    public static String readFile(String fileName) {
        String res = "";
        try {
            File readFile = new File(fileName);
            FileInputStream fin = new FileInputStream(readFile);
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            res = EncodingUtils.getString(buffer, "UTF-8");
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }


    public static void writeIpFileData(String message) {
        // FileOutputStream without append truncates, so each call replaces the whole IP file with
        // message.
        try (FileOutputStream fout = new FileOutputStream(new File(GetFilePath(SchedulingConfig.getIpFileName())))) {
            byte[] bytes = message.getBytes();
            fout.write(bytes);
        } catch (Exception e) {
            LOG.e(TAG, "" + e.getMessage());
        }
    }


	public static void writeFileData(String fileName, String message) {
		try (FileOutputStream fout = new FileOutputStream(new File(fileName))) {
			byte[] bytes = message.getBytes();
			fout.write(bytes);
		} catch (Exception e) {
			LOG.e(TAG, "" + e.toString());
		}
	}


    public static String readFileData(String fileName) {
        String res = "";
        try {
            File readFile = new File(fileName);
            FileInputStream fin = new FileInputStream(readFile);
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            res = EncodingUtils.getString(buffer, "UTF-8");
            fin.close();
            LOG.i(TAG, "res = [" + res + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

}
