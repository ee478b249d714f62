/*
 * Shows a guide screen of seven collapsible sections, each opened by tapping its header text. The
 * arrays re, text, imgs and icon share one order (wg, gn, 3G, cpcs, zysx, cjwt, kf), so one index
 * ties a header to its section, its image view and its drawable. onCreate fills re and text.
 * onClick then toggles sections: Gone collapses everything, and only after that is the tapped
 * section's bitmap decoded through readBitMap and shown.
 */
package solrovan.com.tab2.Me;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import solrovan.com.tab2.R;

public class GuideActivity extends Activity implements View.OnClickListener {


    private RelativeLayout re_kf;
    private RelativeLayout re_cjwt;
    private RelativeLayout re_zysx;
    private RelativeLayout re_3G;
    private RelativeLayout re_cpcs;
    private RelativeLayout re_gn;
    private RelativeLayout re_wg;

	
	/**
	 * Headers in the same order as re; onClick finds the tapped header's index by comparing view
	 * references against these entries.
	 */
	private TextView[] text;
	private RelativeLayout[] re;
	private ImageView img;
	
	private int[] layouts = {R.layout.activity_wg,R.layout.activity_gn,R.layout.activity_3g,
            R.layout.activity_cpcs,R.layout.activity_zysx,R.layout.activity_cjwt,R.layout.activity_kf};
	private int[] ids = {R.id.activity_wg,R.id.activity_gn,R.id.activity_3g,R.id.activity_cpcs,R.id.activity_zysx,
            R.id.activity_cjwt,R.id.activity_kf};
	private int[] imgs = {R.id.img_wg,R.id.img_gn,R.id.img_3G,R.id.img_cpcs,R.id.img_zysx,R.id.img_cjwt,R.id.img_kf};
	/**
	 * Decoded into the view at the same index of imgs when that section opens, so these four
	 * arrays must keep equal length and order.
	 */
	private int[] icon = {R.drawable.img_wgjs,R.drawable.img_gnjs,R.drawable.img_3grd,R.drawable.parameter,
            R.drawable.img_zysx,R.drawable.img_cjwt,R.drawable.img_kf};

    private RelativeLayout layout = null;
    private LayoutInflater inflater;
    private ImageView T = null;
    private int p = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

		ImageButton back = (ImageButton) findViewById(R.id.back);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
						finish();
				}
		});
	

		// Size 7 matches the seven headers, because onClick indexes re with each index from text.
		re = new RelativeLayout[7];

		re_wg = (RelativeLayout)findViewById(R.id.re_wg);
		re[0] = re_wg;
		re_gn = (RelativeLayout)findViewById(R.id.re_gn);
		re[1] = re_gn;
		re_3G = (RelativeLayout)findViewById(R.id.re_3G);
		re[2] = re_3G;
		re_cpcs = (RelativeLayout)findViewById(R.id.re_cpcs);
		re[3] = re_cpcs;
		re_zysx = (RelativeLayout)findViewById(R.id.re_zysx);
		re[4] = re_zysx;
		re_cjwt = (RelativeLayout)findViewById(R.id.re_cjwt);
		re[5] = re_cjwt;
		re_kf = (RelativeLayout)findViewById(R.id.re_kf);
		re[6] = re_kf;

		// Must run after re is filled, since Gone walks re; every section starts collapsed with no
		// image loaded.
		Gone();

		text = new TextView[7];
		TextView text_wg = (TextView)findViewById(R.id.text_wg);
		text_wg.setOnClickListener(this);
		text[0] = text_wg;
		TextView text_gn = (TextView)findViewById(R.id.text_gn);
		text_gn.setOnClickListener(this);
		text[1] = text_gn;
		TextView text_3G = (TextView)findViewById(R.id.text_3G);
		text_3G.setOnClickListener(this);
		text[2] = text_3G;
		TextView text_cpcs = (TextView)findViewById(R.id.text_cpcs);
		text_cpcs.setOnClickListener(this);
		text[3] = text_cpcs;
		TextView text_zysx = (TextView)findViewById(R.id.text_zysx);
		text_zysx.setOnClickListener(this);
		text[4] = text_zysx;
		TextView text_cjwt = (TextView)findViewById(R.id.text_cjwt);
		text_cjwt.setOnClickListener(this);
		text[5] = text_cjwt;
		TextView text_kf = (TextView)findViewById(R.id.text_kf);
		text_kf.setOnClickListener(this);
		text[6] = text_kf;

		inflater = LayoutInflater.from(this);

	}

	
	private void Gone(){
        for(int i=0; i<re.length; i++ ) {
            re[i].setVisibility(View.GONE);
        }
        for(int i=0;i<imgs.length;i++){
            ImageView urlImageView = (ImageView) findViewById(imgs[i]);
            urlImageView.setImageBitmap(null);
        }
	}
    @Override
    public void onClick(View v) {
        // Example: tapping text_3G (index 2) while re_3G is hidden collapses all, decodes img_3grd
        // into img_3G and shows re_3G; tapping again only collapses all, so at most one section is
        // open.
        for(int i=0; i<text.length; i++ ){
            if(text[i] == v ){
                if(re[i].getVisibility() != View.VISIBLE){
                    Gone();
                    ImageView img = (ImageView)findViewById(imgs[i]);
                    img.setImageBitmap(readBitMap(GuideActivity.this, icon[i]));
                    img.setScaleType(ScaleType.FIT_CENTER);
                    re[i].setVisibility(View.VISIBLE);
                }else{
                    Gone();
                }
            }
        }
    }
    /**
     * Reads the resource's raw bytes, so no density scaling is applied; decodeStream returns null
     * if the bytes cannot be decoded.
     */
    public static Bitmap readBitMap(Context context, int resId){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Two bytes per pixel with no alpha: a 400x300 image takes 240,000 bytes instead of
        // 480,000 in ARGB_8888.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is,null,opt);
        // A failed close is only logged; the decoded bitmap is still returned.
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
	 
	
	
}
