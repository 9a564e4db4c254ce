package cn.pribetia.tcm.cosmetology.entity;

/**
 * One constitution's converted score under its code letter (A..H the eight unbalanced ones, I
 * 平和). The type follows the classification standard's cut-offs: for I, "1" (is) from 60 and
 * "0" below; for the others "1" from 40, "2" (tends to) from 30 and "0" below 30. Sorting puts
 * the highest score first.
 */
public class Result implements Comparable<Result> {

	private String name;
	private float value;
	private String type;

	public Result(String name, float value) {
		this.name = name;
		this.value = value;
		if ("I".equals(name)) {
			type = value >= 60 ? "1" : "0";
		} else if (value >= 40) {
			type = "1";
		} else if (value >= 30) {
			type = "2";
		} else {
			type = "0";
		}
	}

	public String getName() {
		return name;
	}

	public float getValue() {
		return value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public int compareTo(Result another) {
		return Float.compare(another.value, value);
	}
}
