/*
 * Reads identification attributes of a removable SD card from sysfs. getRemovableSdcardInfo runs
 * cat on /sys/block/mmcblk1/device/<type>, returns the first line of its output and caches that
 * line in the matching public field.
 */
package com.dalvilia.tms4webserver.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class SDCardInfo {

	/**
	 * Each field stays empty until its attribute has been read.
	 */
	public String sd_cid = "";
	public String sd_csd = "";
	public String sd_date = "";
	public String sd_fwrev = "";
	public String sd_hwrev = "";
	public String sd_manfid = "";
	public String sd_name = "";
	public String sd_oemid = "";
	public String sd_scr = "";
	public String sd_serial = "";
	
	public String getRemovableSdcardInfo(String type) {
		String shellPath = "/sys/block/mmcblk1";
		try {
			File file = new File(shellPath);

			if (file.exists()) {
				if (file.isDirectory()) {
					// The attribute name is appended to the path unchecked, and waitFor blocks
					// until cat exits before the output is read.
					Process cmd = Runtime.getRuntime().exec("cat " + shellPath + "/device/" + type);
					BufferedReader br = new BufferedReader(new InputStreamReader(cmd.getInputStream()));
					cmd.waitFor();
					// A null type makes this switch throw NullPointerException, which is not
					// caught. readLine returns null on empty output, so both the field and the
					// result can be null.
					switch(type)
					{
					case "cid":
						sd_cid = br.readLine();
						return sd_cid;
					case "csd":
						sd_csd  = br.readLine();
						return sd_csd;
					case "date":
						sd_date = br.readLine();
						return sd_date;
					case "fwrev":
						sd_fwrev = br.readLine();
						return sd_fwrev;
					case "hwrev":
						sd_hwrev = br.readLine();
						return sd_hwrev;
					case "manfid":
						sd_manfid = br.readLine();
						return sd_manfid;
					case "name":
						sd_name = br.readLine();
						return sd_name;
					case "oemid":
						sd_oemid = br.readLine();
						return sd_oemid;
					case "scr":
						sd_scr = br.readLine();
						return sd_scr;
					case "serial":
						sd_serial = br.readLine();
						return sd_serial;
					default:
						return "";
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reached when the device directory is absent or an exception was caught.
		return "";
	}
	
}
