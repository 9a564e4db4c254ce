/*
 * Carries one constitution assessment as a plain bean: nine score and judgement pairs, the main
 * constitution fields, the advice text and a page address, each filled by its setter. Nothing here
 * computes or checks a value. The scores arrive already converted and the judgements already
 * classified, and the class keeps no link between them. The scores, main_type and healUrl can be
 * read back through getters, while the judgement strings, main_physical, its score and the advice
 * are only set in this class.
 */
package cn.pribetia.tcm.cosmetology.entity;

/**
 * The constitution report: the converted score (0..100) and judgement ("1" is, "2" tends to,
 * "0" is not) of each of the nine constitutions, the verdict text, the main constitution with
 * its score, the advice and the page that explains it.
 */
public class Report {

	/**
	 * Each constitution takes two adjacent fields, a double score and a String judgement; adding
	 * or renaming one means changing both fields and their accessors together.
	 */
	private double pinghe_score;
	private String pinghe_type;
	private double yangxu_score;
	private String yangxu_type;
	private double yinxu_score;
	private String yinxu_type;
	private double qixu_score;
	private String qixu_type;
	private double tanshi_score;
	private String tanshi_type;
	private double shire_score;
	private String shire_type;
	private double qiyu_score;
	private String qiyu_type;
	private double xueyu_score;
	private String xueyu_type;
	private double tebing_score;
	private String tebing_type;
	/**
	 * main_type, main_physical and main_physical_score are set on their own. No code here derives
	 * them from the nine pairs, so whoever fills the report must keep them in step with the
	 * scores.
	 */
	private String main_type;
	private String main_physical;
	private double main_physical_score;
	private String doctor_advice;
	private String healUrl;

	/**
	 * Score getters return the primitive, so an unset score reads as 0.0 rather than null; an
	 * unset judgement or text field stays null.
	 */
	public double getPinghe_score() {
		return pinghe_score;
	}

	public void setPinghe_score(double pinghe_score) {
		this.pinghe_score = pinghe_score;
	}

	public void setPinghe_type(String pinghe_type) {
		this.pinghe_type = pinghe_type;
	}

	public double getYangxu_score() {
		return yangxu_score;
	}

	public void setYangxu_score(double yangxu_score) {
		this.yangxu_score = yangxu_score;
	}

	public void setYangxu_type(String yangxu_type) {
		this.yangxu_type = yangxu_type;
	}

	public double getYinxu_score() {
		return yinxu_score;
	}

	public void setYinxu_score(double yinxu_score) {
		this.yinxu_score = yinxu_score;
	}

	public void setYinxu_type(String yinxu_type) {
		this.yinxu_type = yinxu_type;
	}

	public double getQixu_score() {
		return qixu_score;
	}

	public void setQixu_score(double qixu_score) {
		this.qixu_score = qixu_score;
	}

	public void setQixu_type(String qixu_type) {
		this.qixu_type = qixu_type;
	}

	public double getTanshi_score() {
		return tanshi_score;
	}

	public void setTanshi_score(double tanshi_score) {
		this.tanshi_score = tanshi_score;
	}

	public void setTanshi_type(String tanshi_type) {
		this.tanshi_type = tanshi_type;
	}

	public double getShire_score() {
		return shire_score;
	}

	public void setShire_score(double shire_score) {
		this.shire_score = shire_score;
	}

	public void setShire_type(String shire_type) {
		this.shire_type = shire_type;
	}

	public double getQiyu_score() {
		return qiyu_score;
	}

	public void setQiyu_score(double qiyu_score) {
		this.qiyu_score = qiyu_score;
	}

	public void setQiyu_type(String qiyu_type) {
		this.qiyu_type = qiyu_type;
	}

	public double getXueyu_score() {
		return xueyu_score;
	}

	public void setXueyu_score(double xueyu_score) {
		this.xueyu_score = xueyu_score;
	}

	public void setXueyu_type(String xueyu_type) {
		this.xueyu_type = xueyu_type;
	}

	public double getTebing_score() {
		return tebing_score;
	}

	public void setTebing_score(double tebing_score) {
		this.tebing_score = tebing_score;
	}

	public void setTebing_type(String tebing_type) {
		this.tebing_type = tebing_type;
	}

	public String getMain_type() {
		return main_type;
	}

	public void setMain_type(String main_type) {
		this.main_type = main_type;
	}

	public void setMain_physical(String main_physical) {
		this.main_physical = main_physical;
	}

	public void setMain_physical_score(double main_physical_score) {
		this.main_physical_score = main_physical_score;
	}

	public void setDoctor_advice(String doctor_advice) {
		this.doctor_advice = doctor_advice;
	}

	/**
	 * Returns whatever the caller stored, null until setHealUrl is called.
	 */
	public String getHealUrl() {
		return healUrl;
	}

	public void setHealUrl(String healUrl) {
		this.healUrl = healUrl;
	}
}
