// Stand-in for Tencent GDT's AdPatternType: the ad's material kind.
package com.qq.e.comm.constants;

public class AdPatternType {
	public static final int NATIVE_2IMAGE_2TEXT = 1;
	public static final int NATIVE_VIDEO = 2;
}
