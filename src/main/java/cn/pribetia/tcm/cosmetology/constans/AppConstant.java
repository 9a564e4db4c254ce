/*
 * Three integer type codes, 0 to 2, as public constants.
 */
package cn.pribetia.tcm.cosmetology.constans;

public class AppConstant {
	public static final int TYPE_DAI_SHEN_HE = 0;
	public static final int TYPE_FA_HUO = 1;
	public static final int TYPE_QUE_REN_SHOU_HUO = 2;
}
