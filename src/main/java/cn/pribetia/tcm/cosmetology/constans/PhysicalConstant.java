/*
 * Gives nine constitution types single-letter codes A to I, each letter used once, though not
 * declared in letter order.
 */
package cn.pribetia.tcm.cosmetology.constans;

public class PhysicalConstant {

	//体质标识符
	public static final String YANGXUZHI = "A";
	public static final String YINXUZHI = "B";
	public static final String TANSHIZHI = "D";
	public static final String PINGHEZHI = "I";
	public static final String QIXUZHI = "C";
	public static final String XUEYUZHI = "F";
	public static final String TEBINGZHI = "G";
	public static final String QIYUZHI = "H";
	public static final String SHIREZHI = "E";
}
