/*
 * Holds an enterprise taxpayer's identification number and name as plain getter and setter
 * properties.
 */
package com.mitetia.mobile.gsds.vo;

/**
 * 企业纳税人信息
 */
public class NsrVo {

	private String nsrsbh;  //纳税人识别号

	private String nsrmc;   //纳税人名称

	public String getNsrsbh() {
		return nsrsbh;
	}

	public void setNsrsbh(String nsrsbh) {
		this.nsrsbh = nsrsbh;
	}

	public String getNsrmc() {
		return nsrmc;
	}

	public void setNsrmc(String nsrmc) {
		this.nsrmc = nsrmc;
	}
}
