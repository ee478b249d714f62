/*
 * Shows two rankings read from the shared rankinfo object: the user's own entries from me_rank and
 * a top list from top_rank. Each JSON array is turned into a list of key-value maps and bound to a
 * ListView through ImageSimpleAdapter, with the key and view id arrays paired by position. The
 * refresh button names the rankinfo request, sets the shared refresh flag, closes this screen and
 * opens LoadingActivity.
 */
package solrovan.com.tab2.Me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import solrovan.com.tab2.ImageSimpleAdapter;
import solrovan.com.tab2.LoadingActivity;
import solrovan.com.tab2.MyApplication;
import solrovan.com.tab2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingActivity extends Activity {
    /**
     * Read once when the activity object is built, so newer data needs a new activity, which
     * refresh provides.
     */
    private JSONObject rankinfo = MyApplication.getRankinfo();
    private Bitmap face[] = MyApplication.getFace();
    /**
     * Position badges for the first ten top-list rows, indexed by row position.
     */
    private int[] icon = {R.drawable.one, R.drawable.two, R.drawable.three, R.drawable.four,
            R.drawable.five, R.drawable.six, R.drawable.seven,
            R.drawable.eight,  R.drawable.nine, R.drawable.ten,
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);
        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RankingActivity.this.finish();
            }
        });
        list();
        list_top();
        ImageButton btn_refresh = (ImageButton) findViewById(R.id.img_refresh);
        btn_refresh.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The activity finishes itself before LoadingActivity starts, so this ranking
                // screen is closed rather than kept under the loading screen.
                MyApplication.setName("rankinfo");
                MyApplication.setRefresh(true);
                RankingActivity.this.finish();
                Intent intent = new Intent(RankingActivity.this, LoadingActivity.class);
                startActivity(intent);
            }
        });
    }

    private void list(){
        ListView me_rank_list = (ListView)findViewById(R.id.list_rank);

        ImageSimpleAdapter adapter = new ImageSimpleAdapter(getApplicationContext(), getData(), R.layout.me_rank_list,
                new String[] { "img_me_pm","rank_title","rank_rank","rank_carno"},
                new int[] { R.id.img_me_pm, R.id.rank_title, R.id.rank_rank, R.id.rank_carno });
        me_rank_list.setAdapter(adapter);
        me_rank_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    /**
     * Builds one map per me_rank entry. Entries with type T show a title, the rank as 第N名, the
     * score followed by 分 and the car number; any other type shows only the car number followed by
     * 暂无排名 and leaves the other keys empty. For example, rank 3 with score 88 gives 第3名 and 88分.
     * On a JSONException the rows built so far are returned.
     */
    private List<Map<String, Object>> getData(){
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        try {
            JSONArray me_rank = (JSONArray) rankinfo.get("me_rank");
            for (int i=0; i<me_rank.length(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                JSONObject me_rank_i = (JSONObject)me_rank.get(i);
                if (me_rank_i.get("type").equals("T")) {
                    map.put("img_me_pm", me_rank_i.get("title"));
                    map.put("rank_title", "第"+ me_rank_i.get("rank")+"名");
                    map.put("rank_rank", me_rank_i.get("score")+"分");
                    map.put("rank_carno", me_rank_i.get("carno"));
                }else{
                    map.put("img_me_pm", "");
                    map.put("rank_title", me_rank_i.get("carno")+"暂无排名");
                    map.put("rank_rank", "");
                    map.put("rank_carno", "");
                }
                list.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    private void list_top(){
        ListView me_rank_list = (ListView)findViewById(R.id.list_rank_top);

        // The keys are reused from the personal list but bound to other views: img_me_pm feeds
        // rank_top_title, rank_title feeds img_me_face, rank_rank feeds rank_socre and rank_carno
        // feeds rank_ser.
        ImageSimpleAdapter adapter = new ImageSimpleAdapter(getApplicationContext(), getDataTop(), R.layout.me_rank_top,
                new String[] { "img_me_pm","rank_title","rank_rank","rank_carno"},
                new int[] { R.id.rank_top_title, R.id.img_me_face, R.id.rank_socre, R.id.rank_ser });
        me_rank_list.setAdapter(adapter);
        me_rank_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    /**
     * Builds one map per top_rank entry with a position badge, a sex drawable, the score and the
     * serial number; on a JSONException the rows built so far are returned.
     */
    private List<Map<String, Object>> getDataTop() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        try {
            JSONArray me_rank = (JSONArray) rankinfo.get("top_rank");
            for (int i = 0; i < me_rank.length(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                JSONObject me_rank_i = (JSONObject)me_rank.get(i);
                // Rows from the eleventh on get no badge key at all, since only ten icons exist.
                if (i < icon.length)
                    map.put("img_me_pm", icon[i]);
                // A face value of 女 selects the female drawable; any other value selects the man
                // drawable.
                if (me_rank_i.get("face").equals("女")) {
                    map.put("rank_title", R.drawable.female);
                } else {
                    map.put("rank_title", R.drawable.man);
                }
                map.put("rank_rank", me_rank_i.get("score")+"分");
                map.put("rank_carno", me_rank_i.get("serialnumber"));
                list.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }
}
