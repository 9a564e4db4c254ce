package cn.pribetia.tcm.cosmetology.entity;

/**
 * One questionnaire item: scoreType ("Y" scores the answers 1..5, otherwise reversed), gender
 * ("C" both, "Y" male, "N" female), physique code A..I, the question text and the answer score
 * (0 while unanswered).
 */
public class AppProblem {

	private String scoreType;
	private String gender;
	private String physique;
	private String problem;
	private int score;

	public String getScoreType() {
		return scoreType;
	}

	public void setScoreType(String scoreType) {
		this.scoreType = scoreType;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getPhysique() {
		return physique;
	}

	public void setPhysique(String physique) {
		this.physique = physique;
	}

	public String getProblem() {
		return problem;
	}

	public void setProblem(String problem) {
		this.problem = problem;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
}
