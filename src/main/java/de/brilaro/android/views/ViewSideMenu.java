/*
 * A panel that slides horizontally, its offset driven by an ASlide. It holds a title bar, hidden
 * by default, with an optional icon and bold text, and below it a vertical scroll list of items.
 * The constructor decodes the background and edge bitmaps and builds the content; onMeasure then
 * sets the slide range to the measured width. A list click records the position and closes the
 * panel, and the slide listener's onClosed then hands that item to the ViewSideMenuListener, so
 * the result arrives only after the panel has fully slid out. draw paints the tiled background
 * beneath the children, and the title shadow and left edge over them.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.Tileable;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.animation.ASlidable;
import de.brilaro.android.core.ui.animation.ASlide;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.model.AbsAdapter;
import de.brilaro.android.core.ui.model.AdapterArray;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;

import java.util.List;

/**
 * Side menu as panel from right side
 */
public class ViewSideMenu<Type> extends LayoutFrame implements ASlidable {
  /**
   * Slide state shared by every ASlidable method here; its position offset also places the left
   * edge in draw.
   */
  private ASlide mSlide;
  private Bitmap mBmpBg;
  private Bitmap mBmpEdgeL;
  private Bitmap mBmpShadowTop;
  /**
   * Pixels at the bottom that the left edge leaves uncovered; stays 0 until setBotBarHeight, so by
   * default the edge runs the full height.
   */
  private int mBotBarHeight;

  private ViewSideMenuListener<Type> mListener;
  private MVW_ScrollListVert mViewlist;

  /**
   * To call the result handler, we need an extra click listener and store the last clicked position
   */
  public static interface ViewSideMenuListener<Type> {
    void onClickItem(Type item, int pos);
  }

  /**
   * Item index clicked during the current close; the open callbacks reset it to -1, meaning no
   * pending result.
   */
  private int mLastClickedPosition;

  private TextView mTitleBar;
  private Bitmap mTitleBarBg;
  private LinearLayout mTitleBarContainer;
  private ImageView mIVIcon;
  private View mTargetView;

  public ViewSideMenu(View target, boolean show) {
    this(target, show, new ViewSideMenuConfig());
  }

  public ViewSideMenu(View target, boolean show, ViewSideMenuConfig config) {
    super(target.getContext());
    mTargetView = target;
    // Without this a ViewGroup may skip its own draw pass, and the overridden draw with its
    // background, shadow and edge would not run.
    setWillNotDraw(false);
    Context context = target.getContext();

    // set translocation after layout is done
    mSlide = new ASlide(this, 0, getMeasuredWidth(), show);
    // The width given to ASlide above is still 0 before the first measure; onMeasure replaces that
    // range.
    mSlide.setDuration(300);

    Resources res = context.getResources();
    mBmpBg = BitmapFactory.decodeResource(res, config.resid_bg);
    mBmpEdgeL = BitmapFactory.decodeResource(res, config.resid_edge_l);
    // Unlike the background and edge, the top shadow bitmap is fixed and cannot be changed through
    // the config.
    mBmpShadowTop = BitmapFactory.decodeResource(res, R.drawable.icons_shadow_top);
    addView(createContent(context), new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  private View createContent(Context context) {
    LinearLayout ll = new LinearLayout(context);
    ll.setOrientation(LinearLayout.VERTICAL);
    // do title bar
    mTitleBarContainer = new LinearLayout(context) {
      @Override
      public void draw(Canvas canvas) {
        // mTitleBarBg is null until setTitleBarBackground, so until then only the tiled background
        // drawable set below shows.
        if (mTitleBarBg != null) {
          int w = getWidth();
          int h = getHeight();
          Tileable.tileHorSloppyStretchVer(mTitleBarBg, canvas, 0, 0, w, h, null);
        }
        super.draw(canvas);
      }
    };
    // Same reason as for the outer panel: the draw override must not be skipped.
    mTitleBarContainer.setWillNotDraw(false);
    mTitleBarContainer.setOrientation(LinearLayout.HORIZONTAL);
    mTitleBarContainer.setGravity(Gravity.CENTER_VERTICAL);
    mTitleBarContainer.setPadding(UIProperties.dipToPix(4), 0, UIProperties.dipToPix(4), 0);
    ll.addView(mTitleBarContainer, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    BitmapDrawable bg = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(
        context.getResources(), R.drawable.icons_sidemenu_top));
    bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

    mTitleBarContainer.setBackgroundDrawable(bg);
    // The title bar stays GONE until setTitleBarHeight makes it visible.
    mTitleBarContainer.setVisibility(View.GONE);
    // 36 dip square icon, hidden until setTitleBarIcon assigns an image.
    int size = UIProperties.dipToPix(36);
    mIVIcon = new ImageView(context);
    mIVIcon.setAdjustViewBounds(true);
    mIVIcon.setVisibility(View.GONE);
    LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(size, size);
    llParams.leftMargin = UIProperties.dipToPix(4);
    mTitleBarContainer.addView(mIVIcon, llParams);

    mTitleBar = new TextView(context);
    mTitleBar.setTextSize(16);
    mTitleBar.setTextColor(0xffffffff);
    mTitleBar.setTypeface(Typeface.DEFAULT_BOLD);
    mTitleBar.setShadowLayer(1, 2, 2, 0xff000000);
    llParams =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    llParams.leftMargin = UIProperties.dipToPix(8);
    mTitleBarContainer.addView(mTitleBar, llParams);

    mViewlist = new MVW_ScrollListVert(context);
    AdapterArray<Type> adapter = new AdapterArray<Type>(context) {
      @Override
      protected void prepareView(View view, Type item, int pos) {
        // Only MenuItemIconText items carry an enabled flag; views for any other item type keep
        // their default enabled state.
        if (item instanceof ViewMenuItemIconText.MenuItemIconText) {
          view.setEnabled(((ViewMenuItemIconText.MenuItemIconText) item).enabled);
        }
      }

    };
    adapter.setTextColor(0xffffffff);
    adapter.setTypeface(Typeface.DEFAULT_BOLD);
    mViewlist.setAdapter(adapter);
    mViewlist.setChildrenClickable(true);
    mViewlist.setGravity(Gravity.TOP | Gravity.LEFT | Gravity.RIGHT | Gravity.BOTTOM);
    // catch clicks
    mViewlist.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener() {
      @Override
      public void onClicked(int itemPos) {
        // Only the position is stored here; the listener is called later, from onClosed.
        mLastClickedPosition = itemPos;
        // A click while the panel is already closing just updates the position without starting
        // another close.
        if (isOpenOrOpening()) {
          close();
        }
      }
    });
    // to call the result handler, we need an other click listeners. Here we store the item
    // position from click listener
    // and execute the result handler after list view has slide out (not partly visible).
    setSlideListener(new ASlide.SlideListener() {
      @Override
      public void onOpened() {
        // Opening clears any stale position, so a close that no click caused (for example via
        // openClose) does not fire the listener.
        mLastClickedPosition = -1;
      }

      @Override
      public void onOpen() {
        mLastClickedPosition = -1;
      }

      @Override
      public void onClosed() {
        // Example: tapping item 2 sets the position to 2 and starts close(); when the slide
        // finishes, onClickItem(item at 2, 2) runs once.
        if (mLastClickedPosition >= 0 && mListener != null) {
          mListener.onClickItem((Type) mViewlist.getAdapter().getItem(mLastClickedPosition),
              mLastClickedPosition);
        }
      }

      @Override
      public void onClose() {

      }
    });
    ll.addView(mViewlist, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    return ll;
  }

  /**
   * Height of the bottom bar; the left edge is only drawn above it.
   * 
   * @param y
   */
  public void setBotBarHeight(int y) {
    mBotBarHeight = y;
  }

  @Override
  public void draw(Canvas c) {
    int w = getWidth();
    int h = getHeight();
    // getRight() is in parent coordinates, so the background covers 0..r, which equals the width
    // only when getLeft() is 0.
    int r = getRight();

    // full background
    Tileable.tileHorVerSloppy(mBmpBg, c, 0, 0, r, h, null);

    // Children are drawn after the background and before the shadow and edge, so those two overlay
    // the list.
    super.draw(c);

    // Bottom limit of the left edge, e.g. h = 800 and mBotBarHeight = 100 stop the edge at y =
    // 700.
    int b = h - mBotBarHeight;

    // The shadow starts one pixel below the title bar's bottom.
    int t = mTitleBarContainer.getBottom() + 1;

    // top shadow
    if (mTitleBarContainer.getVisibility() == View.VISIBLE) {
      // Drawn only while the title bar is visible, stretched to the full width and to the bitmap's
      // own height.
      Tileable.stretchHorStretchVer(mBmpShadowTop, c, 0, t, w, t + mBmpShadowTop.getHeight(), null);
    }

    // left mEdge
    int l = getSlidePosition() - mBmpEdgeL.getWidth();
    // The edge starts one bitmap width left of the slide offset, so it hangs outside the panel's
    // moving leading side; e.g. offset 0 and edge width 12 give x from -12 to r.
    Tileable.tileHorVerExactly(mBmpEdgeL, c, l, 0, r, b, null);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int w = getMeasuredWidth();

    // Sets the slide range from 0 to the current measured width, so the range follows any size
    // change on each measure.
    mSlide.setTranslocation(0, w);

  }

  @Override
  public boolean open() {
    // The target view is relaid out on both open and close; open also relays out the list's inner
    // view group.
    mTargetView.requestLayout();
    mViewlist.getModview().getViewGroup().requestLayout();
    return mSlide.open();
  }

  @Override
  public boolean close() {
    mTargetView.requestLayout();
    return mSlide.close();
  }

  @Override
  public void openClose() {
    mSlide.openClose();
    mViewlist.getModview().getViewGroup().requestLayout();
    mTargetView.requestLayout();
  }

  @Override
  public boolean slidingHadEnded() {
    return mSlide.animHasEnded();
  }

  @Override
  public int getSlidePosition() {
    // Every query of the offset invalidates the view, so the panel redraws while the offset
    // changes.
    invalidate();
    return mSlide.getPositionOffset();
  }

  @Override
  public boolean isOpenOrOpening() {
    return mSlide.isOpenOrOpening();
  }

  @Override
  public boolean isCloseOrClosing() {
    return mSlide.isCloseOrClosing();
  }

  @Override
  public void setSlideListener(ASlide.SlideListener l) {
    mSlide.setSlideListener(l);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // While disabled, no touch reaches the children, and returning false leaves the event
    // unconsumed.
    if (!isEnabled())
      return false;
    return super.dispatchTouchEvent(ev);
  }

  /** Set the side menu items */
  public void setItems(List<Type> items) {
    ((AdapterArray<Type>) mViewlist.getAdapter()).setArray(items);

  }

  public List<Type> getItems() {
    return ((AdapterArray<Type>) mViewlist.getAdapter()).getArray();
  }

  /**
   * Only one listener is kept; a later call replaces it, and null turns off result delivery in
   * onClosed.
   */
  public void setListener(ViewSideMenuListener<Type> listener) {
    mListener = listener;
  }

  /**
   * The only method that shows the title bar; h is in pixels and replaces the wrap-content height.
   */
  public void setTitleBarHeight(int h) {
    mTitleBarContainer.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, h));

    mTitleBarContainer.setVisibility(View.VISIBLE);
    mTitleBarContainer.requestLayout();
  }

  public void setTitleBarText(int resid) {
    mTitleBar.setText(resid);
  }

  public void setTitleBarBackground(int resid) {
    mTitleBarBg = BitmapFactory.decodeResource(this.getContext().getResources(), resid);
    // Removes the tiled default drawable so only the bitmap painted by the title bar's draw
    // override shows.
    mTitleBarContainer.setBackgroundDrawable(null);
    mTitleBarContainer.invalidate();
  }

  public void setTitleBarIcon(int resid) {
    mIVIcon.setImageResource(resid);
    // Also makes the icon visible, since it starts GONE.
    mIVIcon.setVisibility(View.VISIBLE);
  }

  public void setTitleBarTextSize(float size) {
    mTitleBar.setTextSize(size);
  }

  /**
   * Needed after changing the list returned by getItems in place, so the scroll list rebinds its
   * views.
   */
  public void notifyItemsChanged() {
    ((AbsAdapter) mViewlist.getAdapter()).notifyDataSetChanged();
  }

  /**
   * Defaults for the background and left-edge bitmaps; change the fields before passing an
   * instance to the constructor.
   */
  public static class ViewSideMenuConfig {
    public int resid_bg = R.drawable.wdy_sidemenu_bg;
    public int resid_edge_l = R.drawable.wdy_sidemenu_edge_l;
  }

  @Override
  public void setIsChangeVisibility(boolean changeVisibility) {
    mSlide.setChangeVisibility(changeVisibility);
  }

  @Override
  public boolean isClosing() {
    return mSlide.isClosing();
  }

  @Override
  public boolean isOpening() {
    return mSlide.isOpening();
  }

}
