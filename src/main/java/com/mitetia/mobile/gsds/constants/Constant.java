/*
 * Holds request codes, taxpayer type codes and mutable static state shared across screens. Most of
 * that state is the lists, ids and names of service material files, plus two ListView references.
 * init clears part of this state and also resets UserDetails.
 */
package com.mitetia.mobile.gsds.constants;

import android.widget.ListView;

import com.mitetia.mobile.gsds.vo.UserDetails;

import java.util.List;

public class Constant {
	/** 获取附件的返回值 */
	public final static int REQUEST_CODE_FOR_ATTACHMENT = 100;
	
	/** 获取语音输入的返回值 */
	public final static int REQUEST_CODE_FOR_VOICE_RECOGNITION = 101;

	/** 获取二维码扫描的返回值 */
	public final static int REQUEST_CODE_FOR_SCANQRCODE = 102;

	public static final String NSR_TYPE_QYNSR="1";  //企业纳税人
	public static final String NSR_TYPE_ZRR="2";    //自然人
	
	/**
	 * Like every static field here, this lives only as long as the process, so it starts as false
	 * again after a restart.
	 */
	public static boolean hasCheckApkUpdateCount=false;   //是否已经查询过版本更新



	public static List<String> ZL_list_DaLeiID = null; // 存储服务资料大类ID集合
	public static List<String> ZL_list_DaLeiName = null; // 存储服务资料大类名称集合
	public static List<String> ZL_list_CLBM_XiaoLeiID = null; // 存储服务资料材料编码id集合
	public static List<String> ZL_list_CLMC_XiaoLeiName = null; // 存储服务资料材料名称集合
	public static String ZL_fileID= null; // 服务资料文件ID
	public static String ZL_fileName = null; // 用于保存下载之后的文件名
	public static String ZL_WenJianJiaName = null; // 服务资料文件夹名称
	
	
	public static int ZL_WenJianLength = 0; // 服务资料文件集合长度
	
	
	public static List<List<String>> ZL_fileIDs_list = null; //存储服务资料fileID集合
	public static List<String> list_url = null;               //存储url集合
	public static List<List<String>> ZL_fileNames_list = null;  //存储服务资料名称集合
	public static List<List<String>> ZL_fileNames_url_list = null; //存储服务资料url集合
	public static List<String> ZL_dirNames_list = null;   //存储服务资料文件夹名称的集合
	public static List<String> ZL_fileid_list = null;     //存储服务资料文件的id集合
	public static String ZL_fileid = "";    //服务资料文件id
	
	public static String num;   //电子税务局缴款条数
	public static String type; //电子税务业务类型
	
	public static ListView ziliaotypeListView = null; //资料类型列表
	public static ListView ziliaonameListView = null;//资料名称列表
	
	/**
	 * 2 * 1024 gives a 2048-byte buffer.
	 */
	public static int IO_BUFFER_SIZE = 2 * 1024;   //输入输出缓冲区大小
	
	/**
	 * 清空服务资料相关的全局变量及用户信息
	 */
	public static void init(){
		
		// init leaves ZL_list_DaLeiID, ZL_list_DaLeiName, list_url, ZL_fileNames_url_list,
		// ZL_dirNames_list, ZL_WenJianLength, num, type and both ListViews unchanged.
		Constant.ZL_list_CLBM_XiaoLeiID = null;  
		Constant.ZL_list_CLMC_XiaoLeiName = null;  
		Constant.ZL_fileID = null;  
		Constant.ZL_fileName = null; 
		Constant.ZL_WenJianJiaName = null; 	
		Constant.ZL_fileIDs_list = null;   
		Constant.ZL_fileNames_list = null; 	
		Constant.ZL_fileid_list = null; 
		// Resets to an empty string rather than null, which matches its declared starting value.
		Constant.ZL_fileid = "";    
		UserDetails.init();
	}

}
