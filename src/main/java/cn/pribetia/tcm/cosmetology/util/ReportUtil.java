/*
 * Turns nine constitution scores into a filled Report with per-type scores and levels, a headline
 * type string, a summary sentence, an advice text and a page link. Each score is wrapped in a
 * Result whose level ("0", "1" or "2") is read back and copied into the Report. The level of 平和 is
 * then adjusted from the other eight scores. Level "1" types are chosen first, and level "2" types
 * only when none is "1". The chosen names are formatted into text that selects the messages.
 * checkScore is the range test used throughout.
 */
package cn.pribetia.tcm.cosmetology.util;

import cn.pribetia.tcm.cosmetology.constans.PhysicalConstant;
import cn.pribetia.tcm.cosmetology.entity.Report;
import cn.pribetia.tcm.cosmetology.entity.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 测试结果报告数据计算
 */
public class ReportUtil {


	/**
	 * 根据用户每个体质得分，计算出体质得分情况
	 * @param rst 各体质得分（依次为阳虚、阴虚、气虚、痰湿、湿热、血瘀、特禀、气郁、平和）
	 * @return
	 */
	public static Report countAction(List<String> rst){

		// rst must hold at least nine entries in the order listed in the Javadoc, each parseable
		// by Float.parseFloat, or this throws before any Report is built.
		Result yangxu = new Result(PhysicalConstant.YANGXUZHI,Float.parseFloat(rst.get(0)));
		Result yinxu = new Result(PhysicalConstant.YINXUZHI,Float.parseFloat(rst.get(1)));
		Result qixu = new Result(PhysicalConstant.QIXUZHI,Float.parseFloat(rst.get(2)));
		Result tanshi = new Result(PhysicalConstant.TANSHIZHI,Float.parseFloat(rst.get(3)));
		Result shire = new Result(PhysicalConstant.SHIREZHI,Float.parseFloat(rst.get(4)));
		Result xueyu = new Result(PhysicalConstant.XUEYUZHI,Float.parseFloat(rst.get(5)));
		Result tebing = new Result(PhysicalConstant.TEBINGZHI,Float.parseFloat(rst.get(6)));
		Result qiyu = new Result(PhysicalConstant.QIYUZHI,Float.parseFloat(rst.get(7)));
		Result pinghe = new Result(PhysicalConstant.PINGHEZHI,Float.parseFloat(rst.get(8)));

		Report rp = new Report();

		String ad[] = { "平和质人对自然环境和社会环境适应能力较强。平时患病较少。建议保持乐观、开朗的情绪，积极进取，节制偏激的情感，及时消除生活中不利事件对情绪的负面影响。一般不提倡使用药物。",

				"气虚质人平时体质虚弱，易患感冒；或发病后因抗病能力弱而难以痊愈；易患内脏下垂。不耐受寒邪、风邪、暑邪。建议多注意防寒保暖，多参加有益的社会活动，多与别人交谈、沟通。以积极进取的态度面对生活。",

				"阳虚质人不耐受寒邪，耐受夏季，不耐受冬季；易感受湿邪。发病多为寒证，易患水肿、泄泻、阳痿等。建议注意防寒保暖；多与别人交谈、沟通。对待生活中不顺心的事情，要从正反两方面分析，及时消除情绪中消极因素。平时可多听一些激昂、高亢、豪迈的音乐以调动情绪，防止悲忧和惊恐。",

				"阴虚质人平时不耐暑热、干燥，耐受冬季，不耐受夏季。易患咳嗽、糖尿病、闭经、发热等。只适合做中小强度、间断性身体锻炼，可选择太极拳、太极剑、气功等动静结合的传统健身项目。锻炼时要控制出汗量，及时补充水分。平时宜克制情绪，遇事要冷静，正确对待顺境和逆境。可以用练书法、下棋来怡情悦性，用旅游来寄情山水、陶冶情操。平时多听一些曲调舒缓、轻柔、抒情的音乐。防止恼怒。",

				"痰湿质人对梅雨季节及湿环境适应能力差。易患糖尿病、中风、眩晕、咳喘、痛风、高血压、高血脂、冠心病等。建议饮食宜清淡；保持心情平和，及时消除不良情绪。节制大喜大悲。培养业余爱好，转移注意力。",

				"湿热质人对湿环境或气温偏高，尤其夏末秋初，湿热交蒸气候较难适应。易患疮疖、黄疸、火热等病证。适合做大强度、大运动量的锻炼，如中长跑、游泳、爬山、各种球类、武术等。夏天由于气温高、湿度大，最好选择在清晨或傍晚较凉爽时锻炼。克制过激的情绪。合理安排自己的工作、学习，培养广泛的兴趣爱好。",

				"血瘀质人不耐受风邪、寒邪。易患出血、中风、冠心病等。可进行一些有助于促进气血运行的运动项目，如太极拳、太极剑、各种舞蹈、步行健身法、徒手健身操等。保健按摩可使经络畅通。血瘀质的人在运动时如出现胸闷、呼吸困难、脉搏显著加快等不适症状，应停止运动，去医院进一步检查。建议及时消除不良情绪，保持心情愉快，防止郁闷不乐而致气郁不畅。可多听一些抒情柔缓的音乐来调节情绪。",

				"气郁质人对精神刺激适应能力较差；不喜欢阴雨天气。易患失眠、抑郁症、神经官能症等。应尽量增加户外活动，可坚持较大的运动锻炼，如跑步、登山、游泳、武术等。多参加群众性的体育运动项目，如打球、跳舞、下棋等，以便更多地融入社会，解除自我封闭状态。培养开朗、豁达的性格。多参加有益的社会活动。结交知心朋友，及时向朋友倾诉不良情绪，寻求朋友的帮助。",

				"特廪质人适应能力差，如过敏体质者对季节的适应能力差，易引发宿疾。凡遗传性疾病者，多表现为亲代有相同疾病，或出生时即有缺陷；若为过敏体质，易出现药物过敏、花粉症、哮喘等过敏性疾病。建议积极参加各种体育锻炼，增强体质。天气寒冷时锻炼要注意防寒保暖，防止感冒。合理安排作息时间，正确处理工作、生活和学习的关系，避免情绪紧张。" };

		// Insertion order differs from the input order; the sort below reorders by Result's own
		// ordering, so this order matters only between equal elements.
		List<Result> tizhiList = new ArrayList<Result>();
		tizhiList.add(pinghe);
		tizhiList.add(yangxu);
		tizhiList.add(yinxu);
		tizhiList.add(qixu);
		tizhiList.add(tanshi);
		tizhiList.add(shire);
		tizhiList.add(qiyu);
		tizhiList.add(xueyu);
		tizhiList.add(tebing);

		Collections.sort(tizhiList);

		//其他体质分“0”“1”“2”
		rp.setPinghe_score(pinghe.getValue()); //平和质得分
		rp.setPinghe_type(pinghe.getType()); //平和质类型0或者1或者2
		rp.setYangxu_score(yangxu.getValue());
		rp.setYangxu_type(yangxu.getType());
		rp.setYinxu_score(yinxu.getValue());
		rp.setYinxu_type(yinxu.getType());
		rp.setQixu_score(qixu.getValue());
		rp.setQixu_type(qixu.getType());
		rp.setTanshi_score(tanshi.getValue());
		rp.setTanshi_type(tanshi.getType());
		rp.setShire_score(shire.getValue());
		rp.setShire_type(shire.getType());
		rp.setQiyu_score(qiyu.getValue());
		rp.setQiyu_type(qiyu.getType());
		rp.setXueyu_score(xueyu.getValue());
		rp.setXueyu_type(xueyu.getType());
		rp.setTebing_score(tebing.getValue());
		rp.setTebing_type(tebing.getType());


		// A level of "1" for 平和 is kept only when all eight other scores fall in [0,30). Otherwise
		// it drops to "0" if any score reaches 40 or more, else to "2". Example: other scores all
		// under 30 except 阳虚 = 35 gives "2"; 阳虚 = 45 gives "0".
		if("1".equals(pinghe.getType())){  //平和体质成立的条件（其他8项得分都小于30分）
			if(!checkScore(yangxu.getValue(),0,30) || !checkScore(yinxu.getValue(),0,30) ||
					!checkScore(qixu.getValue(),0,30) || !checkScore(tanshi.getValue(),0,30) ||
					!checkScore(shire.getValue(),0,30)|| !checkScore(qiyu.getValue(),0,30) ||
					!checkScore(xueyu.getValue(),0,30) || !checkScore(tebing.getValue(),0,30) ){
				if(checkScore(yangxu.getValue(),40,101) || checkScore(yinxu.getValue(),40,101) ||
						checkScore(qixu.getValue(),40,101) || checkScore(tanshi.getValue(),40,101) ||
						checkScore(shire.getValue(),40,101)|| checkScore(qiyu.getValue(),40,101) ||
						checkScore(xueyu.getValue(),40,101) || checkScore(tebing.getValue(),40,101)){
					//平和体质得分0~30 不成立的判别值
					pinghe.setType("0");  
					rp.setPinghe_type("0");
				}else{
					pinghe.setType("2"); //平和体质趋向
					rp.setPinghe_type("2");
				}
			}
		}else{
			// Promotes 平和 from "0" to "2" when every other score is below 30; a level of "2" is
			// left untouched.
			if("0".equals(pinghe.getType())){
				if( checkScore(yangxu.getValue(),0,30) && checkScore(yinxu.getValue(),0,30) &&
						checkScore(qixu.getValue(),0,30) && checkScore(tanshi.getValue(),0,30) &&
						checkScore(shire.getValue(),0,30) && checkScore(qiyu.getValue(),0,30) &&
						checkScore(xueyu.getValue(),0,30) && checkScore(tebing.getValue(),0,30)){
					pinghe.setType("2"); //平和体质得分0~30 趋向的判别值
					rp.setPinghe_type("2");
				}
			}
		}

		// list ends up holding only level "1" results, or only level "2" results when none reached
		// "1". The loop below relies on this.
		List<Result> list = new ArrayList<Result>(); //判定的体质

		for(Result r : tizhiList){
			if("1".equals(r.getType())){  //判定为“1”的体质
				list.add(r);
			}
		}
		if(list.size()==0){   //没有判定为“1”的体质时，取倾向“2”的体质
			for(Result r : tizhiList){
				if("2".equals(r.getType())){
					list.add(r);
				}
			}
		}

		Collections.sort(list);  //对体质积分进行排名

		String main_type="";

		int count = 0;

		// main_physical_score comes from the first ranked result. With level "1" results up to
		// three names are appended. With level "2" only the first name is taken, followed by "倾向",
		// e.g. "X,倾向".
		if(list.size()>0){
			rp.setMain_physical_score(list.get(0).getValue());  //排名第一的体质的分值
			for(Result r : list){
				main_type = main_type + r.getName()+",";
				count++;
				if("1".equals(r.getType())){
					if(count==3){ //最多显示前3项
						break;
					}
				}
				if("2".equals(r.getType())){
					if(count==1){
						main_type = main_type + "倾向" ;
						break;
					}
				}
			}
		}

		if(!"".equals(main_type)){
			// Replaces the constant names returned by getName with display names such as "阳虚质",
			// which the string checks below compare against.
			main_type = main_type.replace(PhysicalConstant.PINGHEZHI, "平和质").replace(PhysicalConstant.YANGXUZHI, "阳虚质").replace(PhysicalConstant.YINXUZHI, "阴虚质").replace(PhysicalConstant.QIXUZHI, "气虚质").replace(PhysicalConstant.TANSHIZHI, "痰湿质").replace(PhysicalConstant.SHIREZHI, "湿热质" ).replace(PhysicalConstant.QIYUZHI, "气郁质").replace(PhysicalConstant.XUEYUZHI, "血瘀质").replace(PhysicalConstant.TEBINGZHI, "特禀质");
		}

		rp.setMain_physical(main_type); //最终的体质类型

		// 平和 is classified on its raw score, and only the stored value is scaled to two thirds,
		// e.g. 60 becomes 40.
		rp.setPinghe_score((rp.getPinghe_score()*2.0)/3.0);

		int qingXiangFlag = 0;
		// The "倾向" marker is turned into a flag and stripped, leaving a trailing comma, e.g.
		// "阳虚质,倾向" becomes "阳虚质,".
		if(main_type.indexOf("倾向") != -1){ //倾向的标识
			qingXiangFlag = 1;
			main_type = main_type.replace("倾向","");  //最终的体质类型（已去掉“倾向”字符）
		}

		// Any selection containing 平和 collapses to 平和 alone, with the trailing comma kept so the
		// later trimming still works.
		if(main_type.indexOf("平和")!= -1) {
			main_type = "平和质,";  
		}

		// String.split drops trailing empty strings, so "阳虚质,气郁质," gives two entries. The filter
		// below also skips any empty piece.
		String[] temp = main_type.split(",");
		List<String> result = new ArrayList<String>();


		for(String s : temp){
			if(!"".equals(s) && s!=null ){
				result.add(s);
			}
		}
		int resultSize = result.size();
		String resultStr="";
		String resultStr2="";
		String resultStr3="";

		if(result.size()>0){
			resultStr = result.get(0);  
		}

		if(result.size()>1){
			resultStr2 = result.get(1);
		}

		if(result.size()>2){
			resultStr3 = result.get(2);
		}

		//拼接为：XX、XX、XX
		if(!"".equals(main_type)){
			// Example: "阳虚质,气郁质," becomes "阳虚质、气郁质、", and dropping the last character gives
			// "阳虚质、气郁质".
			main_type = main_type.replaceAll(",", "、");  //最终的体质类型
			main_type = main_type.substring(0, main_type.length()-1);
		}
		
		String tendencyType = "" ;   //倾向时显示的体质类型
		if(1==qingXiangFlag){
			if(!"".equals(main_type)){
				// Cuts one more character, e.g. "阳虚质" becomes "阳虚", so the message reads "阳虚倾向".
				tendencyType = main_type.substring(0, main_type.length()-1); 
			}
		}

		// Exactly one message is set, according to how many names were selected: none, one (split
		// by 平和 and the tendency flag) or several.
		if(resultSize==0){
			rp.setMain_type("您目前各体质得分均未达到判定标准，建议您重新填写问卷或请专家辅助判定。");
		}
		if(1==resultSize){
			if("平和质".equals(resultStr) && qingXiangFlag==0){
				rp.setMain_type("您的体质类型为平和质。");
			}else if("平和质".equals(resultStr) && 1 == qingXiangFlag){
				rp.setMain_type("您的体质类型基本是平和质。");
			}else if(!"平和质".equals(resultStr) && 1 == qingXiangFlag){
				rp.setMain_type("您的体质类型是" + tendencyType + "倾向，属偏颇倾向。");
			}else{
				rp.setMain_type("您的主要体质类型是"+main_type+"，属偏颇体质（非平和质）。");
			}
		}
		if( 1 <resultSize){
			rp.setMain_type("您属于兼夹体质（"+main_type+"），属偏颇体质（非平和质）。");
		}		

		// Only the first name picks the advice and the page, since no two prefixes match the same
		// string. The ad array is indexed in its own order (0 平和, 1 气虚, 2 阳虚, …), not the score
		// order. With no name selected, neither field is set.
		if(main_type.startsWith("平和质")){
			rp.setDoctor_advice(ad[0]);
			rp.setHealUrl("file:///android_asset/html/tzbs/pinghe.html");
		}
		if(main_type.startsWith("阳虚质")){
			rp.setDoctor_advice(ad[2]);
			rp.setHealUrl("file:///android_asset/html/tzbs/yangxu.html");
		}
		if(main_type.startsWith("阴虚质")){
			rp.setDoctor_advice(ad[3]);
			rp.setHealUrl("file:///android_asset/html/tzbs/yinxu.html");
		}
		if(main_type.startsWith("气虚质")){
			rp.setDoctor_advice(ad[1]);
			rp.setHealUrl("file:///android_asset/html/tzbs/qixu.html");
		}
		if(main_type.startsWith("痰湿质")){
			rp.setDoctor_advice(ad[4]);
			rp.setHealUrl("file:///android_asset/html/tzbs/tanshi.html");
		}
		if(main_type.startsWith("湿热质")){	
			rp.setDoctor_advice(ad[5]);
			rp.setHealUrl("file:///android_asset/html/tzbs/shire.html");
		}
		if(main_type.startsWith("气郁质")){
			rp.setDoctor_advice(ad[7]);
			rp.setHealUrl("file:///android_asset/html/tzbs/qiyu.html");
		}
		if(main_type.startsWith("特禀质")){
			rp.setDoctor_advice(ad[8]);
			rp.setHealUrl("file:///android_asset/html/tzbs/tebing.html");
		}
		if(main_type.startsWith("血瘀质")){
			rp.setDoctor_advice(ad[6]);
			rp.setHealUrl("file:///android_asset/html/tzbs/xueyu.html");
		}
		return rp;
	}

	/**
	 * Half-open range [min, max). The bound 101 lets a score of 100 count.
	 */
	private static boolean checkScore(double score, int min, int max) {
		// Example: checkScore(30, 0, 30) is false while checkScore(29.9, 0, 30) is true.
		if(score>=min && score<max){
			return true;
		}
		return false;
	}
}
