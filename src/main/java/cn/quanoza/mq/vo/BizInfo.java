package cn.quanoza.mq.vo;

/**
 * 业务数据
 */
public class BizInfo {
	
	/**绑卡成功*/
	public static final String BIND_CARD_SUCCEED = "绑卡成功";
	
	/**活期认购成功*/
	public static final String CURRENT_BUY_SUCCEED = "活期认购成功";
	
	/**活期赎回成功*/
	public static final String CURRENT_SELL_SUCCEED = "活期赎回成功";
	
	/**新手标购买成功*/
	public static final String BUY_ROOKIE_SUCCEED = "新手标购买成功";
	
	/**投资回款成功*/
	public static final String MONEY_RETURN_SUCCEED = "投资回款成功";
}
