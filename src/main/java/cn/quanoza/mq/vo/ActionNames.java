/*
 * Holds string constants whose values equal their field names; each one names the business event
 * in its comment, such as card binding or a purchase.
 */
package cn.quanoza.mq.vo;

public class ActionNames {
	
	/**绑卡成功*/
	public static final String bindingCard = "bindingCard";
	
	/**活期购买、赎回*/
	public static final String currentOperate = "currentOperate";
	
	/**回款提醒*/
	public static final String moneyReturn = "moneyReturn";

	/**新手标购买成功*/
	public static final String buyRookie = "buyRookie";
	
	/**出借*/
	public static final String invest = "invest";
	
	/**购买标的成功之后*/
	public static final String buySubjectSuc = "buySubjectSuc";
}
