/*
 * Caches agent data for the logged-in user: a commission value, fan counts with their details, and
 * three paged ranking lists. requestData always sends the commission request through
 * SampleRequest, passing this object; it requests fans only while that field is null and rankings
 * only while the ranking lists are null. getDataAsync runs requestData on a new thread. The
 * commission and fans setters broadcast public message 10018 tagged with the field name. The
 * nested message types read a "content_result" XML element, and Gson decodes the JSON for fans and
 * rankings.
 */
package com.zenviro.trader.data;

import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.com.request.SampleRequest;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TraderFunc;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class AgentSystemData {
    private EnableCommission mEnableCommission;
    private AccountFans mAccountFans;
    private RankingLists mRankingLists;

    public AgentSystemData(){
        mEnableCommission = null;
        mAccountFans = null;
        // Ranking lists start non-null, so requestData skips the ranking request until clear() has
        // set them to null.
        mRankingLists = new RankingLists();
    }
    public EnableCommission getEnableCommission(){
        return mEnableCommission;
    }
    public AccountFans getAccountFans(){
        return mAccountFans;
    }

    public void setEnableCommission(EnableCommission enableCommission){
        // Only the assignment is locked; the notification below is sent after the lock is
        // released.
        synchronized (this) {
        	mEnableCommission = enableCommission;
        }
        // The second argument tells listeners which field changed.
        TraderFunc.sendPublicMessage(10018, "EnableCommission");
    }

    public void setAccountFans(AccountFans accountFans){
    	// Assigned without the lock used by setEnableCommission.
    	mAccountFans = accountFans;
        TraderFunc.sendPublicMessage(10018, "AccountFans");
    }

    public RankingLists getRankingLists() {return mRankingLists;}

    public void setRankingLists(RankingLists rankingLists){
        mRankingLists = rankingLists;
    }

    public void clear(){
        mEnableCommission = null;
        mAccountFans = null;
        // With rankings null, the next requestData creates fresh lists and asks for their first
        // page.
        mRankingLists = null;
    }

    public void requestData(){
        try {
            TraderLog.d("AgentSystemData", "getEnableCommissionByLoginName()");
            SampleRequest sampleRequest = SampleRequest.getEnableCommissionByLoginName(this);
            sampleRequest.onRequest();

            // Fans are fetched only once; a cached value is reused until clear() runs.
            if(mAccountFans == null){
                sampleRequest = SampleRequest.getFansByLoginNameRequest(this);
                sampleRequest.onRequest();
            }

            if(mRankingLists == null){
                mRankingLists = new RankingLists();
                // The new lists are empty, so type 0 yields page 0/5 + 1 = 1.
                sampleRequest = SampleRequest.getTopListByLoginName(this, mRankingLists.getRankingRequestArgs(0));
                sampleRequest.onRequest();
            }

        } catch (ConnectionException e) {
            // Only ConnectionException is caught here; other exceptions reach the caller.
            e.printStackTrace();
        }

    }

    public void getDataAsync() {
        TraderLog.d("AgentSystemData", "getDataAsync()");
        // Any exception from requestData is discarded on this background thread.
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    requestData();
                } catch (Exception ex) {
                }

            }
        };
        th.start();
    }

    public static class AccountFansDetail{
        public String Name;
        public String RegisterTime;
        public String IconUrl;
    }

    public static class AccountFans extends BMessage {
        /**
         * -1 marks counts that have not been loaded yet.
         */
        public int DirectAccountCount = -1;
        public int TotalAccountCount = -1;
        public final List<AccountFansDetail> Details = new ArrayList<AccountFansDetail>();

        /**
         * Null or empty input leaves every field as it is and still returns true; a parse failure
         * is logged and returns false.
         */
        public boolean updateFromJson(String jsonData){
            try {
                if (!MyStringHelper.isNullOrEmpty(jsonData)) {
                    Type typeAccountFans = new TypeToken<AccountFans>() {
                    }.getType();
                    Gson gson = new Gson();
                    AccountFans updateAccountFans = gson.fromJson(jsonData, typeAccountFans);

                    DirectAccountCount = updateAccountFans.DirectAccountCount;
                    TotalAccountCount = updateAccountFans.TotalAccountCount;
                    // Details are replaced as a whole rather than merged.
                    Details.clear();
                    Details.addAll(updateAccountFans.Details);
                }
            } catch (Exception ex) {
                TraderLog.e("AgentSystemData", "AccountFans setValue()", ex);
                return false;
            }
            return true;
        }
        @Override
        public boolean setValue(Node item) {
            // Any element name returns true, but only "content_result" is read, and the result of
            // updateFromJson is not checked.
            if(item.getNodeName().equals("content_result")){
                String content = MyDom.getString(item);
                updateFromJson(content);
            }

            return true;
        }
    }
    public static class EnableCommission extends BMessage {
        private BigDecimal Value = null;
        public BigDecimal getValue(){
            return Value;
        }
        public boolean updateFromJson(String jsonData){
           try {
                // Empty input stores ZERO; text that is not a number logs, returns false and
                // leaves Value unchanged.
                Value = !MyStringHelper.isNullOrEmpty(jsonData) ? new BigDecimal(jsonData) : BigDecimal.ZERO;
            } catch (Exception ex) {
                TraderLog.e("AgentSystemData", "AccountFans setValue()", ex);
                return false;
            }
            return true;
        }
        @Override
        public boolean setValue(Node item) {
            if(item.getNodeName().equals("content_result")) {
                String content = MyDom.getString(item);
                // An empty element gives ZERO; otherwise MyDom parses the node itself rather than
                // the string read above.
                Value = !MyStringHelper.isNullOrEmpty(content) ? MyDom.parseBigDecimal(item) : BigDecimal.ZERO;
            }
            return true;
        }
    }

    public static class RankingRequestArgs {
        /**
         * pageNumber starts at 1 when built by getRankingRequestArgs.
         */
        public static final int Page_Size = 5;
        public int type = 0;
        public int pageNumber = 0;
        public int pageSize = Page_Size;
        public static RankingRequestArgs getInstance(int type, int pageNum){
            RankingRequestArgs args = new RankingRequestArgs();
            args.type = type;
            args.pageNumber = pageNum;
            return args;
        }

    }

    public static class RankingListItem {
        public int NO;
        public String Amount;
        public String Mobile;

        public  RankingListItem(){
        }
        /**
         * Builds a placeholder row that shows "*" for both amount and mobile.
         */
        public RankingListItem(int num){
            NO = num;
            Mobile = "*";
            Amount = "*";
        }
    }

    /**
     * Ranking rows are keyed by rank NO, one sparse array per list type.
     */
    public static class RankingLists {
        private SparseArray<RankingListItem> _Total = new SparseArray<RankingListItem>(10);
        private SparseArray<RankingListItem> _TradePL = new SparseArray<RankingListItem>(10);
        private SparseArray<RankingListItem> _Commission = new SparseArray<RankingListItem>(10);

        public RankingLists() {

        }

        public SparseArray<RankingListItem> get_Total(){
            return _Total;
        }

        public SparseArray<RankingListItem> get_TradePL(){
            return _TradePL;
        }

        public SparseArray<RankingListItem> get_Commission(){
            return _Commission;
        }
        public SparseArray<RankingListItem> GetSparseArray(int type){
            // Type 1 selects _TradePL, type 2 _Commission, and any other value _Total.
            SparseArray<RankingListItem> dist = _Total;
            if (type == 1) {
                dist = _TradePL;
            } else if (type == 2) {
                dist = _Commission;
            }
            return dist;
        }

        public RankingRequestArgs getRankingRequestArgs(int type){
            SparseArray<RankingListItem> dist = GetSparseArray(type);
            // Requests the page after the number of full pages held; with 7 rows, 7/5 = 1 gives
            // page 2, and with 10 rows it gives page 3.
            int pageNum = dist.size() / RankingRequestArgs.Page_Size;
            return RankingRequestArgs.getInstance(type, pageNum + 1);
        }

        public boolean updateFromJson(String jsonData, RankingRequestArgs rankingRequestArgs) {
            // Locks the lists so that concurrent page updates do not interleave their puts.
            synchronized (this) {
                try {
                    if (MyStringHelper.isNullOrEmpty(jsonData)) {
                        return false;
                    }
                    SparseArray<AgentSystemData.RankingListItem> dist = GetSparseArray(rankingRequestArgs.type);
                    Gson gson = new Gson();

                    List<RankingListItem> retList = gson.fromJson(jsonData, new TypeToken<List<RankingListItem>>() {
                    }.getType());
                    for (RankingListItem value : retList) {
                        // Rows are stored by NO, so receiving the same page again overwrites those
                        // keys instead of adding duplicates.
                        dist.put(value.NO, value);
                    }
                } catch (Exception ex) {
                    TraderLog.e("AgentSystemData", "AccountFans setValue()", ex);
                    return false;
                }
                return true;
            }
        }
    }
}
