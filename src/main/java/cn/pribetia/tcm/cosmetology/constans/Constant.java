/*
 * Names the remote service methods the app calls, with the namespace and endpoint they are called
 * at, plus the group and label identifiers sent in those calls.
 */
package cn.pribetia.tcm.cosmetology.constans;

public class Constant {

	public static final String ADD_DOWNLOAD_COUNT_METHOD = "addDownloadCount";
	public static final String GET_NEW_KNOW_LIST_METHOD = "getZxKnowledgesByLabel";
	public static final String GET_DJPH_KNOW_LIST_METHOD="getDjphKnowledgesByLabel";
	public static final String GET_MY_FOUND_METHOD = "getMyFound";
	public static final String GET_CHILDREN_LABELS_METHOD = "getChildrenLabels";
	public static final String GET_PM_BY_CITYNAME_METHOD = "getPmByCityName";
	public static final String GET_KNOWLEDGES_BY_LABEL_METHOD = "getKnowledgesByLabel";
	public static final String GET_ADVER_LIST_METHOD="getAppAdverTisement";
	public static final String GET_SEARCH_KNOW_LIST_METHOD="getKnowlistByLabelIdAndKeywords";
	public static final String GET_KNOWLEDGE_INFO="getAppKnowledgeByKnowId";
	public static final String CHECK_UPDATE_METHOD = "checkUpdate";
	public static final String COMMON_METHOD = "commonService";

	/**
	 * Each method name above is called at this namespace and URL; HOST_PORT is the same host
	 * without the service path.
	 */
	public static final String NAMESPACE = "urn:http.service.label.service.pribetia.cn";
	public static final String URL = "http://www.service-host.example/km-portlet/axis/Plugin_label_LabelService";
	public static final String HOST_PORT = "http://www.service-host.example";

	public static final String INIT_GROUPID = "10447";
	/**
	 * This is the same value as meirongLabelId, so both select the same label.
	 */
	public static final String INIT_LABELID = "1aae135a-c7f7-4994-b02e-546e86d08f1d";

	/**
	 * Four label identifiers in UUID form.
	 */
	public static final String yaodianLabelId = "4982c334-d5ef-495e-8cfa-ee4da1ebfd68";
	public static final String genjiedianLabelId = "b6fa87a5-e520-4bba-a8db-09ecb7f14414";
	public static final String yangshengLabelId = "4b5699b0-64c8-4fe4-8654-3f4423552f2d";
	public static final String meirongLabelId = "1aae135a-c7f7-4994-b02e-546e86d08f1d";
}
