/*
 * Runs a purchase in two steps. First, pay or charge stores the request and asks the base class to
 * create an order, with this object as the completion handler. Then afterSuccess finds the
 * matching configured pay point and opens the SDK pay panel, while afterFailed reports failure to
 * the request's callback. The stored payInfo is shared: each pay or charge call replaces it, and
 * openPayPanel and PayResultCallback read whatever it holds when they run.
 */
package com.belsanex.cn.ganga.dongdong.stub;

import android.content.Context;
import android.util.Log;

import com.lanverix.DDGameInstace;
import com.belsanex.cn.ganga.base.Charger;
import com.belsanex.cn.ganga.base.DoAfter;
import com.belsanex.cn.ganga.base.PayInfo;
import com.belsanex.cn.ganga.base.SFMoney;
import com.belsanex.cn.ganga.base.SFOrder;
import com.belsanex.cn.ganga.dongdong.config.GameConfig;
import com.belsanex.cn.ganga.dongdong.config.PayPoint;

import java.math.BigDecimal;

public final class ChargerImpl extends Charger implements DoAfter {
    /**
     * Null until pay or charge first runs; replaced on every later call.
     */
    PayInfo payInfo;
    public ChargerImpl() {
    	
    }
    
	@Override
    public final void pay(Context context, PayInfo info) {
		
		// The flag is set on the caller's PayInfo itself before it is stored; charge does the same
		// with true.
		info.isCharge = false;
	    this.payInfo = info;
	    // Hands this object in as the DoAfter handler, whose afterSuccess and afterFailed are
	    // defined below.
	    this.createOrder(context, info, this, null);
    }

    @Override
    public final void charge(Context context, PayInfo info) {
    	info.isCharge = true;
		this.payInfo = info;
		this.createOrder(context, info, this, null);
    }
    
    @Override
    public final void afterFailed(String session, Exception exp) {
	    // Only the session string reaches the caller's callback; the exception is not passed on.
	    if(payInfo.payCallback != null){
	    	payInfo.payCallback.onFailed(session);
	    }
    }
    
    @Override
    public final void afterSuccess(SFOrder order) {
    	boolean isCharge = payInfo.isCharge;
    	
    	openPayPanel(order);
    }
      
    private void openPayPanel(SFOrder order){
    	PayPoint payPoint = null;
    	GameConfig.instance();
    	// Takes the first point in list order whose item name matches and whose price equals
    	// unitPrice times defaultCount, or whose price is 0. For example, unitPrice 600 and
    	// defaultCount 2 match a point priced 1200, but an earlier same-named point priced 0 wins
    	// first.
    	for(PayPoint point: GameConfig.payPoints()){
    		if((point.itemName.equals(payInfo.itemName)) && (point.price == payInfo.unitPrice*payInfo.defaultCount)){
    			payPoint = point;
    			break;
    		}
    		if(point.itemName.equals(payInfo.itemName) && point.price ==0){
    			payPoint = point;
    			break;
    		}
    	}
    	// When nothing matches, only an error is logged; no panel opens and the payment callback
    	// is not called.
    	if(payPoint == null)
    	{
    		new Exception("DONT FIND PAY POINT");
    		Log.e("sfwarning", "ERROR not found paypoint~~!!!");
    	}
    	else
    	{
    		String itemName = payPoint.itemName;
    		String suffix = payPoint.suffix;
    		// the goods id is the part of the item name in front of the suffix
    		String goodid = itemName.substring(0, itemName.indexOf(suffix));
    		// A suffix at the very start of the name yields an empty id, which falls back to "1".
    		if(goodid == null || goodid.equalsIgnoreCase("")){
    			goodid = "1";
    		}
    		String appKey = GameConfig.instance().appKey;
    		String orderId = order.orderId;
    		String gameId = GameConfig.instance().gameId;
    		// The total is unitPrice times defaultCount, read as fen. For example, 600 and 2 give
    		// 1200, and intPrice then becomes 1200.
    		SFMoney shouldPay = SFMoney.createFromRMBFen(new BigDecimal(payInfo.unitPrice)).multiply(new BigDecimal(payInfo.defaultCount));
    		
    		int intPrice = shouldPay.valueOfRMBFen().intValue();
    		// The MD5 input is appKey, orderId, goodid, suffix and price joined in that order with
    		// no separators. The panel receives the same price digits as a string.
    		String md5Sign =DDGameInstace.MD5Encode(appKey + orderId + goodid+suffix+intPrice);
    		// The panel's result goes to PayResultCallback, which reports it to this object's
    		// current payInfo callback.
    		DDGameInstace.PayActionPanel(gameId, orderId, String.valueOf(intPrice), goodid, suffix, md5Sign,new PayResultCallback(this));
    	}
	}
    
}
