/*
 * Wraps a toolbar layout in an app bar and provides setters for its background, its centered title
 * and its left and right icons. Both constructors store the context, inflate the layout into this
 * view, and cache the toolbar and three child views by id. Every setter first checks its cached
 * view for null, so if the layout lacks one of those ids, the setters for that view do nothing.
 * Setting text, an icon or a click listener also makes that view visible, and the hide methods
 * reverse this for the icons.
 */
package libraries.android.hihello.com.hihellolibrary.views;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import libraries.android.hihello.com.hihellolibrary.R;

/**
 * Toolbar helper
 */
public class HiHelloAppBarLayout extends AppBarLayout {

    /**
     * Kept for inflation and for applying text appearances later.
     */
    private Context context;
    private Toolbar toolbar;
    private TextView centerTextView;
    private ImageView leftImageView;
    private ImageView rightImageView;

    public HiHelloAppBarLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public HiHelloAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // With this view as root and attach set to true, the inflated views become children and
        // the call returns this view, so the lookups below search the whole inflated tree.
        View view = LayoutInflater.from(context).inflate(R.layout.appbarlayout, this, true);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        leftImageView = (ImageView) view.findViewById(R.id.toolbarLeftImage);
        centerTextView = (TextView) view.findViewById(R.id.toolbarCenterText);
        rightImageView = (ImageView) view.findViewById(R.id.toolbarRightImage);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * An overload that takes a resource id, not View's setBackground(Drawable), and it styles the
     * toolbar rather than this app bar.
     */
    public void setBackground(int resourceId) {
        if(toolbar!=null) {
            toolbar.setBackgroundResource(resourceId);
        }
    }

    /**
     * Redirected to the toolbar, so this app bar's own background is left unchanged.
     */
    @Override
    public void setBackgroundColor(int color) {
        if(toolbar!=null) {
            toolbar.setBackgroundColor(color);
        }
    }

    public void setCenterText(String text) {
        if(centerTextView!=null) {
            centerTextView.setVisibility(VISIBLE);
            centerTextView.setText(text);
        }
    }

    public void setCenterTextStyle(int styleId) {
        if(centerTextView!=null) {
            centerTextView.setTextAppearance(context, styleId);
        }
    }

    public void setLeftImageView(int drawableId) {
        if(leftImageView!=null) {
            leftImageView.setVisibility(VISIBLE);
            leftImageView.setImageResource(drawableId);
        }
    }

    /**
     * Also shows the icon, so the listener has a visible view to click even if no image was set.
     */
    public void setLeftIconListener(OnClickListener onClickListener) {
        if(leftImageView!=null) {
            leftImageView.setVisibility(VISIBLE);
            leftImageView.setOnClickListener(onClickListener);
        }
    }

    public void setRightImageView(int drawableId) {
        if(rightImageView!=null) {
            rightImageView.setVisibility(VISIBLE);
            rightImageView.setImageResource(drawableId);
        }
    }

    public void setRightIconListener(OnClickListener onClickListener) {
        if(rightImageView!=null) {
            rightImageView.setVisibility(VISIBLE);
            rightImageView.setOnClickListener(onClickListener);
        }
    }

    public void hideRightImage() {
        if(rightImageView!=null) {
            // INVISIBLE rather than GONE keeps the icon's space in the layout.
            rightImageView.setVisibility(INVISIBLE);
        }
    }

    public void hideLeftImage() {
        if(leftImageView!=null) {
            leftImageView.setVisibility(INVISIBLE);
        }
    }
}
