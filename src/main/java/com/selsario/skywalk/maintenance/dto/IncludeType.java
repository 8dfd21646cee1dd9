/*
 * Defines bit flags for picking disks by usage state (used, unused) and by disk kind, plus
 * combined masks built by OR-ing them. Whether a kind is in a mask is a bitwise AND test.
 */
package com.selsario.skywalk.maintenance.dto;

public class IncludeType {
	public static int FLAG_USED = 0x01;  // used disks
	public static int FLAG_UNUSED = 0x04;  // unused disks
	public static int FLAG_HDD = 0x08;  // HDD
	public static int FLAG_READ_SSD = 0x10; // READ SSD
	public static int FLAG_WRITE_SSD = 0x20; // WRITE SSD
	public static int FLAG_RW_SSD = 0x40; // R-W SSD
	public static int FLAG_META_SSD = 0x80; // META SSD
	public static int FLAG_GENERIC_SSD = 0x100; // GENERIC SSD
	/**
	 * Static fields initialise in textual order, so SSD must stay above the masks that use it. Its
	 * value is 0x10|0x20|0x40|0x80|0x100 = 0x1F0.
	 */
	public static int SSD = FLAG_READ_SSD | FLAG_WRITE_SSD | FLAG_RW_SSD | FLAG_META_SSD | FLAG_GENERIC_SSD;
	/**
	 * ALL is 0x01|0x04|0x08|0x1F0 = 0x1FD. USED_ALL leaves out 0x04 and gives 0x1F9; UNUSED_ALL
	 * leaves out 0x01 and gives 0x1FC.
	 */
	public static int ALL = FLAG_USED | FLAG_UNUSED | FLAG_HDD | SSD;
	public static int USED_ALL = FLAG_USED | FLAG_HDD | SSD;
	public static int UNUSED_HDD = FLAG_UNUSED | FLAG_HDD;
	public static int UNUSED_READ_SSD = FLAG_UNUSED | FLAG_READ_SSD;
	public static int UNUSED_WRITE_SSD = FLAG_UNUSED | FLAG_WRITE_SSD;
	public static int UNUSED_RW_SSD = FLAG_UNUSED | FLAG_RW_SSD;
	public static int UNUSED_META_SSD = FLAG_UNUSED | FLAG_META_SSD;
	public static int UNUSED_GENERIC_SSD = FLAG_UNUSED | FLAG_GENERIC_SSD;
	public static int UNUSED_SSD = FLAG_UNUSED | SSD;
	public static int UNUSED_ALL = FLAG_UNUSED | FLAG_HDD | SSD;	
}
