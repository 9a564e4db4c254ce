/*
 * Receives added score and test results, either as two counts or as four counts plus a pH value,
 * each with a description.
 */
package cn.pribetia.tcm.cosmetology.inter;

public interface MyCallback {

  public void addScore(int score);

  public void syncResult(int positiveCount, int negativeCount, String describe);

  public void syncResult(int shengyang, int shengyin, int jinyang, int jinyin,
      float ph, String describe);

}
