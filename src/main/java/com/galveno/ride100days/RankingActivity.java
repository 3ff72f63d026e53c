/*
 * Fetches four season rankings from the app server, shows the top three rows of each in a table,
 * and lets the user switch seasons or open one ranking in a detail screen. loadData builds the
 * season labels, makeView wires the views, and dispTargetSeason starts a load. A load is a chain:
 * loadCurPhase sends one API request per phase, and the GetRankingCallback for that request posts
 * its work to the handler, which builds that table and calls loadNextPhase. Any failure clears the
 * tables and shows an error, which stops the chain. doAbort sets a flag and cancels the request,
 * so later callbacks leave the UI alone.
 */
package com.galveno.ride100days;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.galveno.Ride100daysApiV1.Ride100daysRequest;
import com.galveno.Ride100daysApiV1.Ride100daysResponseCallback;
import com.galveno.Ride100daysApiV1.Ride100days_ranking_days_user;
import com.galveno.Ride100daysApiV1.Ride100days_ranking_dealer_user;
import com.galveno.Ride100daysApiV1.Ride100days_ranking_resort;
import com.galveno.Ride100daysApiV1.Ride100days_ranking_resort_user;
import com.galveno.Ride100daysApiV1.Ride100days_status;
import com.galveno.ride100days.Bundle.IgnoreClick;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Common.Ride100daysMisc;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.Database.SpotDb;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.Util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class RankingActivity extends BaseActivity implements Ride100daysDef, View.OnClickListener {
    
    /**
     * Rows shown per table on this screen. Each request asks the server for up to 100 entries, and
     * the whole list goes to the detail screen.
     */
    private static final int MAX_RANKING_DISP_NUM = 3;
    
    /**
     * Created with no looper argument, so it is bound to the thread that constructs the activity.
     * The callbacks post every view update through it.
     */
    Handler                             m_handler = new Handler();    
    private Context                     m_context;              // コンテキスト
    /**
     * Both onClick and the back key go through this one check() gate.
     */
    private IgnoreClick                 m_ignoreClick = new IgnoreClick();
                                        // 連続クリック回避
    private int                         m_rankingKind;
                                        // ランキング種別

    private boolean                     bAbort = false;
    /**
     * This one request object serves all four ranking calls. execAppServerAPI sets the matching
     * response callback on it before each call.
     */
    private Ride100daysRequest          m_appsrvRequest = new Ride100daysRequest();
    /**
     * There are four distinct instances of the same callback class. responseFinished picks which
     * table to build by comparing its own identity against these fields, so each field must hold
     * its own instance.
     */
    private GetRankingCallback          m_getRidingDaysRankingCallback = new GetRankingCallback();
    private GetRankingCallback          m_getCiResortRankingCallback = new GetRankingCallback();
    private GetRankingCallback          m_getCiDealerRankingCallback = new GetRankingCallback();
    private GetRankingCallback          m_getResortRankingCallback = new GetRankingCallback();
    
    /**
     * Each list is null until its first request. execAppServerAPI replaces it with a new empty
     * list before every request, and the callbacks append to it. The whole list is later handed to
     * the detail screen.
     */
    private ArrayList<Ride100days_ranking_days_user>        m_listRidingDaysRanking = null;
    private ArrayList<Ride100days_ranking_resort_user>      m_listCiResortRanking = null;
    private ArrayList<Ride100days_ranking_dealer_user>      m_listCiDealerRanking = null;
    private ArrayList<Ride100days_ranking_resort>           m_listResortRanking = null;

    /**
     * These tables both show the top rows and act as click targets that open the detail screen.
     */
    TableLayout                         m_tblRidingDays;
    TableLayout                         m_tblCiResort;
    TableLayout                         m_tblCiDealer;
    TableLayout                         m_tblResort;
    Button                              m_btnSelectSeason;

    /**
     * Keyed by season id y, with the label "y-(y+1)"; for example, 2013 maps to "2013-2014".
     */
    private SparseArray<String>         m_seasons = new SparseArray<String>();
                                        // シーズンリスト
    private int                         m_regSeasonId = 0;
                                        // 利用開始シーズン
    private int                         m_nowSeasonId = 0;
                                        // 現在シーズン
    private int                         m_targetSeasonId = 0;
                                        // 現在の表示シーズン

    private int                         m_loadPhase = 0;
                                        // データ読み込みステップ
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No layout is set here. makeView sets it only when loadData finds a valid season range;
        // otherwise an error dialog closes the screen.
        super.onCreate(savedInstanceState);
        m_context = this;
        loadData();
    }

    /**
     * onClick
     * 
     * @param   View        v       ビュー
     * @retval  none
     */
    public void onClick(View v) {

        // A click that check() flags is only logged and has no effect.
        if (m_ignoreClick.check()) {
            LogUtil.w("Ride100days", "ignore consecutive click.");
        }
        else {
            switch(v.getId()) {
            
            // [ホーム]ボタン処理
            case R.id.btn_home:
                // transitionDisplay codes used here: 200 is home, 2100 is the tutorial, 1001 is
                // ranking detail, and 0 closes the screen.
                transitionDisplay(200);
                break;
                
            // [遊び方]ボタン処理
            case R.id.btn_tutorial:
                transitionDisplay(2100);
                break;
                
            // ランキング種別: 1=C.I.リゾート, 2=滑走日数, 3=C.I.ディーラー, 4=リゾート
            case R.id.TL_ci_days_ranking:
                // m_rankingKind must be set before transitionDisplay(1001), which reads it to
                // choose which list to pass along.
                m_rankingKind = RankingDetailActivity.RANKING_KIND_CI_DAYS;
                transitionDisplay(1001);
                break;

            case R.id.TL_ci_resort_ranking:
                m_rankingKind = RankingDetailActivity.RANKING_KIND_CI_RESORT;
                transitionDisplay(1001);
                break;

            case R.id.TL_ci_dealer_ranking:
                m_rankingKind = RankingDetailActivity.RANKING_KIND_CI_DEALER;
                transitionDisplay(1001);
                break;

            case R.id.TL_resort_ranking:
                m_rankingKind = RankingDetailActivity.RANKING_KIND_RESORT;
                transitionDisplay(1001);
                break;
                
            case R.id.btn_select_season:
                showSelectSeasonDialog();
                break;
            
            default:
                break;
            }
        }
    }

    /**
     * 
     * dispatchKeyEvent
     * 
     * @param   KeyEvent    event   イベント
     * @retval  boolean     true/false
     */
    @Override
    public boolean dispatchKeyEvent ( KeyEvent event ) {
        // A back key-down is not passed to super, so the default back handling never runs.
        // transitionDisplay(0) aborts the request and finishes instead. Every other key event,
        // including back key-up, goes to super.
        boolean dispatched = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
            event.getAction() == KeyEvent.ACTION_DOWN ) {
            if (m_ignoreClick.check()) {
                LogUtil.w("Ride100days", "ignore consecutive click(back key).");
            }
            else {
                transitionDisplay(0);
            }
        }
        else {
            dispatched = super.dispatchKeyEvent(event);
        }
        return dispatched;
    }

    /**
     * ネットワーク接続チェック
     * 
     * @param   none
     * @retval  true    接続可能
     * @retval  false   接続不可
     */
    private boolean checkNetwork() {
        // The error dialog is shown here, so callers only need to branch on the result.
        boolean bConnected = Ride100daysMisc.isConnected(m_context);
        if (bConnected == false) {
            showErrDialog(getString(R.string.dlg_msg_err_network));
        }
        return bConnected;
    }

    /**
     * 処理中断
     * 
     * @param   none
     * @retval  none
     */
    private void doAbort() {
        // The flag is set before cancel, so any callback that runs after this point sees the abort
        // and skips its UI work. Nothing ever clears the flag.
        bAbort = true;
        m_appsrvRequest.cancel();
    }

    /**
     * 中断チェック
     * 
     * @param   none
     * @retval  true = 中断
     * @retval  false = 処理継続
     */
    private boolean isAbort() {
        return bAbort;
    }

    // ----  処理  ----

    /**
     * データ読み込み
     * 
     * @param   none
     * @retval  none
     */
    private void loadData() {
        // The seasons run from the registration season up to the current one. For example,
        // registration 2012 and current 2014 put 2014, 2013 and 2012 into m_seasons, newest first.
        m_regSeasonId = Ride100daysTime.getSeason(Ride100daysPref.getUserRegTime());
        m_nowSeasonId = Ride100daysTime.getCurrentSeason();
       
        // A current season earlier than the registration season gives an empty range. The screen
        // then shows an error whose OK button finishes the activity.
        if (m_nowSeasonId >= m_regSeasonId) {
            for (int y=m_nowSeasonId; y>=m_regSeasonId; y--) {
                m_seasons.put(y, new StringBuilder().append(String.valueOf(y)).append("-").append(String.valueOf(y+1)).toString());
            }
            
            makeView();
        }
        else {
            showErrDialogExit(getString(R.string.dlg_msg_err_unknown));
        }
    }
    
    /**
     * 画面の作成
     * 
     * @param   none
     * @retval  none
     */
    private void makeView() {
        setContentView(R.layout.d1000_ranking);
        
        // A riding-day count of 100 or more switches to a different background image.
        if (Ride100daysPref.getRidingDaysCount() >= 100) {
            ImageView iv = (ImageView)findViewById(R.id.img_background);
            iv.setImageResource(R.drawable.background6);
        }
        LinearLayout ll = (LinearLayout)findViewById(R.id.LY_titlebar);
        ll.setBackgroundResource(R.drawable.title_ranking);
        
        TextView tv = (TextView)findViewById(R.id.text_title);
        tv.setText(getString(R.string.d1000_header_title));
        
        m_tblRidingDays = (TableLayout)findViewById(R.id.TL_ci_days_ranking);
        m_tblCiResort = (TableLayout)findViewById(R.id.TL_ci_resort_ranking);
        m_tblCiDealer = (TableLayout)findViewById(R.id.TL_ci_dealer_ranking);
        m_tblResort = (TableLayout)findViewById(R.id.TL_resort_ranking);
        m_btnSelectSeason = (Button)findViewById(R.id.btn_select_season);

        findViewById(R.id.btn_home).setOnClickListener(this);
        findViewById(R.id.btn_tutorial).setOnClickListener(this);
        m_tblRidingDays.setOnClickListener(this);
        m_tblCiResort.setOnClickListener(this);
        m_tblCiDealer.setOnClickListener(this);
        m_tblResort.setOnClickListener(this);
        m_btnSelectSeason.setOnClickListener(this);
        
        // The screen first shows the current season.
        dispTargetSeason(m_nowSeasonId);
    }

    /**
     * 表示シーズンの切り替え
     * 
     * @param   int targetSeasonId  表示するシーズンID
     * @retval  none
     */
    private void dispTargetSeason(int targetSeasonId) {
        // The season is stored before loading, because execAppServerAPI and the detail intent both
        // read it.
        m_targetSeasonId = targetSeasonId;
        
        TextView tv = (TextView)findViewById(R.id.text_season_caption);
        // The season id always comes from the range built in loadData, so the lookup finds a
        // label.
        tv.setText(String.format(getString(R.string.d1000_season_caption), m_seasons.get(m_targetSeasonId)));
        
        if (checkNetwork()) {
            loadSeasonRanking();
        }
        else {
            // With no network, the tables are cleared and the season button stays enabled, so
            // picking a season again retries the load.
            initSeasonInfoDetail();
        }
    }
    
    /**
     * シーズン情報の初期化
     * 
     * @param   none
     * @retval  none
     */
    private void initSeasonInfoDetail() {
        // The tables are disabled so that a click cannot open the detail screen without data. Each
        // makeX method re-enables its table only when its list has at least one entry.
        m_tblRidingDays.removeAllViews();
        m_tblCiResort.removeAllViews();
        m_tblCiDealer.removeAllViews();
        m_tblResort.removeAllViews();

        m_btnSelectSeason.setEnabled(true);
        m_tblRidingDays.setEnabled(false);
        m_tblCiResort.setEnabled(false);
        m_tblCiDealer.setEnabled(false);
        m_tblResort.setEnabled(false);
    }
    
    /**
     * シーズンランキング表示の初期化
     * 
     * @param   none
     * @retval  none
     */
    private void loadSeasonRanking() {
        initSeasonInfoDetail();
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A loading row is placed in each table. It is removed when that table's makeX method
        // calls removeAllViews.
        m_tblRidingDays.addView(inflater.inflate(R.layout.list_item_data_loading, null));
        m_tblCiResort.addView(inflater.inflate(R.layout.list_item_data_loading, null));
        m_tblCiDealer.addView(inflater.inflate(R.layout.list_item_data_loading, null));
        m_tblResort.addView(inflater.inflate(R.layout.list_item_data_loading, null));
        
        // The season button stays disabled until phase 4 completes, or until a failure calls
        // initSeasonInfoDetail, which enables it again.
        m_btnSelectSeason.setEnabled(false);
        m_loadPhase = 0;
        
        loadCurPhase();
    }
    
    /**
     * 次のデータロード
     * 
     * @param   none
     * @retval  none
     */
    private void loadNextPhase() {
        // This is called only from a successful responseFinished, so each request starts only
        // after the previous one has been handled.
        m_loadPhase++;
        loadCurPhase();
    }
    
    /**
     * 現在のデータロード
     * 
     * @param   none
     * @retval  none
     */
    private void loadCurPhase() {
        // Phase order: 0 is riding days (6001), 1 is C.I. resort (6000), 2 is C.I. dealer (6002),
        // 3 is resort (6003), and 4 ends the load.
        switch(m_loadPhase) {
        case 0:     // データ取得API実行
            LogUtil.d("Ride100days", "load data(phase=" + m_loadPhase + ")");
            execAppServerAPI(6001);
            break;
        case 1:     // データ取得API実行
            LogUtil.d("Ride100days", "load data(phase=" + m_loadPhase + ")");
            execAppServerAPI(6000);
            break;
        case 2:     // データ取得API実行
            LogUtil.d("Ride100days", "load data(phase=" + m_loadPhase + ")");
            execAppServerAPI(6002);
            break;
        case 3:     // データ取得API実行
            LogUtil.d("Ride100days", "load data(phase=" + m_loadPhase + ")");
            execAppServerAPI(6003);
            break;
        case 4:
            // The chain ends here. The season button becomes usable again and no further request
            // is made.
            m_btnSelectSeason.setEnabled(true);
        default:
            break;
        }
    }

    /**
     * 滑走日数ランキングの作成
     * 
     * @param   none
     * @retval  none
     */
    private void makeRidingDaysRanking() {
        // This clears the loading row.
        m_tblRidingDays.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // For a null or empty list, the table stays empty and disabled.
        if (m_listRidingDaysRanking != null && m_listRidingDaysRanking.size() > 0) {
            // Tied counts share a rank, and the next different count takes its row position plus
            // one. Counts 50, 50, 40 give ranks 1, 1, 3. Rows are ranked in list order, so ties
            // are detected only between adjacent entries.
            int rank = 1;
            // The first row gets rank 1 either way. It takes disp_count+1 = 1, or keeps the
            // initial rank of 1 if its count equals -1.
            int save_count = -1;
            int disp_count = 0;
            for (Ride100days_ranking_days_user ranking : m_listRidingDaysRanking) {
                // The loop stops after MAX_RANKING_DISP_NUM rows, so at most three are shown.
                if (disp_count >= MAX_RANKING_DISP_NUM) break;
                View itemView = inflater.inflate(R.layout.tr_ranking, null);

                if (ranking.days_cont != save_count) rank = disp_count+1;
                save_count = ranking.days_cont;
                
                TextView tv = (TextView)itemView.findViewById(R.id.text_rank);
                tv.setText(String.valueOf(rank));
                
                tv = (TextView)itemView.findViewById(R.id.text_name);
                tv.setText(ranking.screen_name);
                
                tv = (TextView)itemView.findViewById(R.id.text_data);
                tv.setText(String.valueOf(ranking.days_cont));

                m_tblRidingDays.addView(itemView);
                disp_count++;
            }

            m_tblRidingDays.setEnabled(true);
        }
    }

    /**
     * C.I.リゾートランキングの作成
     * 
     * @param   none
     * @retval  none
     */
    private void makeCiResortRanking() {
        // Same rank and tie rule as the riding-days table, applied to resort_count.
        m_tblCiResort.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (m_listCiResortRanking != null && m_listCiResortRanking.size() > 0) {
            int rank = 1;
            int save_count = -1;
            int disp_count = 0;
            for (Ride100days_ranking_resort_user ranking : m_listCiResortRanking) {
                if (disp_count >= MAX_RANKING_DISP_NUM) break;
                View itemView = inflater.inflate(R.layout.tr_ranking, null);

                if (ranking.resort_count != save_count) rank = disp_count+1;
                save_count = ranking.resort_count;
                
                TextView tv = (TextView)itemView.findViewById(R.id.text_rank);
                tv.setText(String.valueOf(rank));
                
                tv = (TextView)itemView.findViewById(R.id.text_name);
                tv.setText(ranking.screen_name);
                
                tv = (TextView)itemView.findViewById(R.id.text_data);
                tv.setText(String.valueOf(ranking.resort_count));

                m_tblCiResort.addView(itemView);
                disp_count++;
            }

            m_tblCiResort.setEnabled(true);
        }
    }
    

    /**
     * C.I.ディーラーランキングの作成
     * 
     * @param   none
     * @retval  none
     */
    private void makeCiDealerRanking() {
        // Same rank and tie rule, applied to dealer_cont.
        m_tblCiDealer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (m_listCiDealerRanking != null && m_listCiDealerRanking.size() > 0) {
            int rank = 1;
            int save_count = -1;
            int disp_count = 0;
            for (Ride100days_ranking_dealer_user ranking : m_listCiDealerRanking) {
                if (disp_count >= MAX_RANKING_DISP_NUM) break;
                View itemView = inflater.inflate(R.layout.tr_ranking, null);

                if (ranking.dealer_cont != save_count) rank = disp_count+1;
                save_count = ranking.dealer_cont;
                
                TextView tv = (TextView)itemView.findViewById(R.id.text_rank);
                tv.setText(String.valueOf(rank));
                
                tv = (TextView)itemView.findViewById(R.id.text_name);
                tv.setText(ranking.screen_name);
                
                tv = (TextView)itemView.findViewById(R.id.text_data);
                tv.setText(String.valueOf(ranking.dealer_cont));

                m_tblCiDealer.addView(itemView);
                disp_count++;
            }

            m_tblCiDealer.setEnabled(true);
        }
    }

    /**
     * リゾートランキングの作成
     * 
     * @param   none
     * @retval  none
     */
    private void makeResortRanking() {
        // Same rank and tie rule, applied to cont. The name column shows the resort name from the
        // local spot database rather than a screen name.
        m_tblResort.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (m_listResortRanking != null && m_listResortRanking.size() > 0) {
            // If the database fails to open, spotDb becomes null and every row shows the
            // unknown-spot text.
            SpotDb spotDb = new SpotDb(m_context);
            try {
                spotDb.openDatabase();
            }
            catch(Exception e) {
                LogUtil.e("Ride100days", "spot db failure.");
                spotDb = null;
            }
            
            int rank = 1;
            int save_count = -1;
            int disp_count = 0;
            for (Ride100days_ranking_resort ranking : m_listResortRanking) {
                if (disp_count >= MAX_RANKING_DISP_NUM) break;
                View itemView = inflater.inflate(R.layout.tr_ranking, null);

                if (ranking.cont != save_count) rank = disp_count+1;
                save_count = ranking.cont;
                
                String spot_name;
                if (spotDb != null) {
                    // The database is queried once per displayed row. An id with no entry shows
                    // the unknown-spot text.
                    SpotInfo spotInfo = spotDb.getSpotInfo(SpotKind.resort, ranking.resort_id);
                    if (spotInfo == null) {
                        spot_name = getString(R.string.common_unknown_spot);
                    }
                    else {
                        spot_name = spotInfo.name;
                    }
                }
                else {
                    spot_name = getString(R.string.common_unknown_spot);
                }
                
                TextView tv = (TextView)itemView.findViewById(R.id.text_rank);
                tv.setText(String.valueOf(rank));
                tv = (TextView)itemView.findViewById(R.id.text_name);
                tv.setText(spot_name);
                tv = (TextView)itemView.findViewById(R.id.text_data);
                tv.setText(String.valueOf(ranking.cont));
                m_tblResort.addView(itemView);
                disp_count++;
            }
            
            // The database is closed only if it was opened, after all rows are built.
            if (spotDb != null) {
                spotDb.closeDatabase();
            }

            m_tblResort.setEnabled(true);
        }
    }

    /**
     * シーズン選択ダイアログを表示
     * 
     * @param   none
     * @retval  none
     */
    private void showSelectSeasonDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.d0800_btn_select_season);

        List<String> seasonList = new ArrayList<String>();
        // Entries are added newest first, so position 0 is the current season.
        // SeasonSelectionListener relies on this order.
        for (int y=m_nowSeasonId; y>=m_regSeasonId; y--) {
            seasonList.add(m_seasons.get(y));
        }
        
        SeasonSelectionListener listener = new SeasonSelectionListener();

        ListView listView = new ListView(this);
        listView.setBackgroundResource(R.color.default_bg_color);
                        
        ArrayAdapter<String> listAdaptor = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, seasonList);
        listView.setAdapter(listAdaptor);
        listView.setOnItemClickListener(listener);
        alertDialogBuilder.setView(listView);
                        
        AlertDialog dialog = alertDialogBuilder.create();
        // The listener needs the dialog to dismiss it. The dialog is set after create and before
        // show, so a click always finds it.
        listener.setDialog(dialog);
        dialog.show();
    }
    
    /**
     * Closes the season dialog and reloads the rankings for the chosen season.
     */
    class SeasonSelectionListener implements AdapterView.OnItemClickListener {
        private AlertDialog dialog;
        
        private SeasonSelectionListener() {
            dialog = null;
        }

        public AlertDialog getDialog() { return dialog; }
        public void setDialog(AlertDialog dialog) { this.dialog = dialog; }
        
        
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            dialog.dismiss();
            // Converts the list position back to a season id. With a current season of 2014,
            // position 2 gives 2012.
            dispTargetSeason(m_nowSeasonId - position);
        }
    }
    
    /**
     * OK has no listener, so it only dismisses the dialog. The screen stays as it is.
     */
    public void showErrDialog(String message) {
        new AlertDialog.Builder(m_context)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.common_error)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .create()
            .show();
    }
    
    /**
     * The dialog cannot be cancelled, so OK is the only way out, and OK closes the screen.
     */
    public void showErrDialogExit(String message) {
        new AlertDialog.Builder(m_context)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.common_error)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        transitionDisplay(0);
                    }})
            .create()
            .show();
    }

    // ----  画面遷移  ----

    /**
     * 現在表示中の画面処理を終了して、次の画面を表示する。
     *
     * @param   int     nextDspID   画面を終了する場合は0
     * @retval  none
     *
     */
    private void transitionDisplay(int nextDspID) {
        // Only codes 200 and 0 abort the request. Codes 1001 and 2100 start another activity while
        // a running load continues here.
        Intent intent;
        
        switch(nextDspID) {
        // ホーム画面へ遷移
        case 200:
            doAbort();
            intent = new Intent(m_context, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            break;
        // 各ランキング画面へ遷移
        case 1001:
            intent = new Intent(m_context, RankingDetailActivity.class);
            // A table is clickable only after its makeX method enabled it for a non-empty list, so
            // the list passed here has entries.
            intent.putExtra("ranking_kind", m_rankingKind);
            intent.putExtra("season_id", m_targetSeasonId);
            switch(m_rankingKind) {
            case RankingDetailActivity.RANKING_KIND_CI_DAYS:
                intent.putExtra("ranking_data", m_listRidingDaysRanking);
                break;
            case RankingDetailActivity.RANKING_KIND_CI_RESORT:
                intent.putExtra("ranking_data", m_listCiResortRanking);
                break;
            case RankingDetailActivity.RANKING_KIND_CI_DEALER:
                intent.putExtra("ranking_data", m_listCiDealerRanking);
                break;
            case RankingDetailActivity.RANKING_KIND_RESORT:
                intent.putExtra("ranking_data", m_listResortRanking);
                break;
            default:
                // This is not reached from onClick, which sets one of the four kinds before
                // calling 1001.
                throw new InternalError("unknown ranking kind.");
            }
            startActivity(intent);
            break;
        // 遊び方画面へ遷移
        case 2100:
            intent = new Intent(m_context, TutorialActivity.class);
            // 1000 is passed as last_disp_id.
            intent.putExtra("last_disp_id", 1000);
            startActivity(intent);
            break;
        // 画面終了
        case 0:
            doAbort();
            finish();
            break;
        default:
            LogUtil.e("Ride100days", "Unknown dspID(" + nextDspID + ")");
            break;
        }
    }

    // ----  AppServer API  ----

    /**
     * AppServerAPIの実行
     * 
     * @param   int         api_kind    [in]API種別
     * @retval  none
     */
    private void execAppServerAPI(int api_kind) {
        
        // Each case sets its callback, replaces its list with a new empty one, and then sends the
        // request for the shown season with a count of 100. The list is replaced first because the
        // callback appends to it.
        switch(api_kind) {
        case 6001:
            LogUtil.d("Ride100days","[API-CALL]get_DaysUserRanking");
            int get_ridingdays_ranking_season_id = m_targetSeasonId;
            int get_ridingdays_ranking_conut = 100;
            m_appsrvRequest.setResponseCallback(m_getRidingDaysRankingCallback);
            m_listRidingDaysRanking = new ArrayList<Ride100days_ranking_days_user>();
            m_appsrvRequest.get_DaysUserRanking(get_ridingdays_ranking_season_id, get_ridingdays_ranking_conut);
            break;
        case 6000:
            LogUtil.d("Ride100days","[API-CALL]get_ResortUserRanking");
            int get_ci_ranking_season_id = m_targetSeasonId;
            int get_ci_ranking_conut = 100;
            m_appsrvRequest.setResponseCallback(m_getCiResortRankingCallback);
            m_listCiResortRanking = new ArrayList<Ride100days_ranking_resort_user>();
            m_appsrvRequest.get_ResortUserRanking(get_ci_ranking_season_id, get_ci_ranking_conut);
            break;
        case 6002:
            LogUtil.d("Ride100days","[API-CALL]get_DealerUserRanking");
            int get_dealer_season_id = m_targetSeasonId;
            int get_dealer_ranking_conut = 100;
            m_appsrvRequest.setResponseCallback(m_getCiDealerRankingCallback);
            m_listCiDealerRanking = new ArrayList<Ride100days_ranking_dealer_user>();
            m_appsrvRequest.get_DealerUserRanking(get_dealer_season_id, get_dealer_ranking_conut);
            break;
        case 6003:
            LogUtil.d("Ride100days","[API-CALL]get_ResortRanking");
            int get_resort_season_id = m_targetSeasonId;
            int get_resort_ranking_conut = 100;
            m_appsrvRequest.setResponseCallback(m_getResortRankingCallback);
            m_listResortRanking = new ArrayList<Ride100days_ranking_resort>();
            m_appsrvRequest.get_ResortRanking(get_resort_season_id, get_resort_ranking_conut);
            break;
        default:
            LogUtil.e("Ride100days","unknown api kind.(" + api_kind + ")");
            break;
        }
    }

    /**
     * Callback order handled here: responseStart clears the success flag, responseStatus sets it,
     * and the item methods fill the lists. Then responseFinished builds a table or reports an
     * error, while responseException reports an error.
     */
    private class GetRankingCallback extends Ride100daysResponseCallback {

        private static final String API_NAME = "get_xxxxRanking";
        private boolean apiSuccessFlg;   // API成功フラグ
    
        public void responseStart() {
            LogUtil.d("Ride100days","[API-R-START]" + API_NAME);
            // The flag is cleared at the start, so a response without a status counts as a
            // failure.
            apiSuccessFlg = false;
        }
    
        public void responseCanceled() {
            LogUtil.d("Ride100days","[API-R-CANCEL]" + API_NAME);
        }
        
        /**
         * Unless the load was aborted, the tables are cleared and an error is shown on the
         * handler's thread. loadNextPhase is not called, so the load stops.
         */
        public void responseException(final Exception e) {
            LogUtil.e("Ride100days", "[API-R-EXCEPTION]"+ API_NAME +":"+e.toString());
            if (isAbort()) LogUtil.d("Ride100days","[API-R-EXCEPTION]" + API_NAME + ":aborted.");
            else {
                m_handler.post(
                    new Runnable() {
                        public void run() {
                            initSeasonInfoDetail();
                            showErrDialog(getString(R.string.dlg_msg_err_network));
                        }
                    }
                );
            }
        }
        
        public void responseFinished() {
            LogUtil.d("Ride100days","[API-R-FINISH]" + API_NAME);
            if (isAbort()) LogUtil.d("Ride100days","[API-R-FINISH]" + API_NAME + ":aborted.");
            else {
                // The instance is captured here so the posted Runnable can tell which of the four
                // fields it is.
                final GetRankingCallback callback = this;
                m_handler.post(
                    new Runnable() {
                        public void run() {
                            if (apiSuccessFlg) {
                                // The flag is cleared before building, so this instance starts its
                                // next request from a failed state.
                                apiSuccessFlg = false;
                                if (callback == m_getRidingDaysRankingCallback) {
                                    makeRidingDaysRanking();
                                    loadNextPhase();
                                }
                                else if (callback == m_getCiResortRankingCallback) {
                                    makeCiResortRanking();
                                    loadNextPhase();
                                }
                                else if (callback == m_getCiDealerRankingCallback) {
                                    makeCiDealerRanking();
                                    loadNextPhase();
                                }
                                else if (callback == m_getResortRankingCallback) {
                                    makeResortRanking();
                                    loadNextPhase();
                                }
                                else {
                                    throw new InternalError("unknown callback instance.");
                                }
                            }
                            else {
                                // A missing or out-of-range status clears all tables, re-enables
                                // the season button and stops the chain.
                                initSeasonInfoDetail();
                                showErrDialog(getString(R.string.dlg_msg_err_network));
                            }
                        }
                    }
                );
            }
        }
        
        public void responseStatus(Ride100days_status status) {
            LogUtil.d("Ride100days", "[API-R-STATUS]" + API_NAME + ":code[" + status.code + "]");
            LogUtil.d("Ride100days", "[API-R-STATUS]" + API_NAME + ":desc[" + status.description + "]");
    
            // Only status codes from 0 to 999 count as success.
            if (status.code >= 0 && status.code <= 999) {
                apiSuccessFlg = true;
            }
            else {
                apiSuccessFlg = false;
            }
        }
    
        /**
         * Each item method appends to the list field for its data type, whichever instance
         * receives it. That list must be the one execAppServerAPI created for the current request.
         */
        public void responseRankingDaysUser(Ride100days_ranking_days_user ranking) {
            m_listRidingDaysRanking.add(ranking);
        }
        
        public void responseRankingResortUser(Ride100days_ranking_resort_user ranking) {
            m_listCiResortRanking.add(ranking);
        }
        
        public void responseRankingDealerUser(Ride100days_ranking_dealer_user ranking) {
            m_listCiDealerRanking.add(ranking);
        }
        
        public void responseRankingResort(Ride100days_ranking_resort ranking) {
            m_listResortRanking.add(ranking);
        }
        
    }
    
}
