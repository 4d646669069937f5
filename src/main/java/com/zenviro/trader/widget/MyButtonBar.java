/*
 * A horizontal bar of child buttons that works as a segmented selector, with at most one child
 * marked selected at a time. The constructor reads the viewStyle attribute and paints the bar
 * background for the global mobile style. On the first call to setMyButtonBar or
 * resetChildVisible, initView collects the direct child views and builds the internal click
 * handler. After that, backgrounds are rebuilt from the first and last visible child, text colors
 * are applied, and the selection is set. The click-wiring methods read mButtons, mPriceButton and
 * mListener, so one of those two setup calls must come first; when price buttons exist they take
 * precedence over plain buttons for selection, backgrounds, enabling and click routing.
 */
package com.zenviro.trader.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.message.TraderEnums.TraderMobileStyle;
import com.zenviro.trader.style.DrawableHelper;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.TraderFunc;

public class MyButtonBar extends LinearLayout implements View.OnClickListener {

    /**
     * The style constants are compared with mStyle, which comes from the viewStyle attribute;
     * getButtonDrawable and getButtonColor branch on STYLE3 (buy/sell) and STYLE4 (tab bar).
     */
    public final static int NORMAL = 0;

    public final static int DEF = 1;

    public final static int OTHER = 2;

    public final static int STYLE3 = 3;

    public final static int STYLE4 = 4;

    /**
     * Stays null until initView runs, and setMyButtonBar and resetChildVisible use that null as
     * the sign that setup is still pending.
     */
    private Button[] mButtons = null;

    /**
     * Index of the selected child, counted in mPriceButton when it is non-empty and in mButtons
     * otherwise.
     */
    private int mSelect = 0;

    /**
     * Built in initView; every wrapper listener calls it before the caller's callback, so the
     * selection is already updated when the callback runs.
     */
    private OnClickListener mListener = null;

    /**
     * Stays -1 when the attribute is absent, and getButtonDrawable then falls back to the "bg_btn"
     * theme color because mStyle is negative.
     */
    private int mStyle = -1;

    /**
     * Starts as an empty array rather than null, so the length checks in the other methods work
     * before initView has run.
     */
    private MyBuySellPriceButton[] mPriceButton = new MyBuySellPriceButton[0];

    /**
     * Compared with a PositionType ordinal in the Style2 buy/sell branch; the default 1 is the
     * Right ordinal, so the right-hand end gets the buy colors.
     */
    private int buyButtonPosition = 1;

    public MyButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // The TypedArray is recycled right after the single read, as the Android API requires.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.myView, 0, 0);
            mStyle = a.getInt(R.styleable.myView_viewStyle, mStyle);
            a.recycle();
        }

        // Only the three known mobile styles set a background; any other style leaves the
        // background inflated from XML.
        if (TraderSetting.getTraderMobileStyle() == TraderMobileStyle.Default) {
            ViewHelper.setViewBgDrawable(this, MyTheme.getNormalBarBgDrawable(mStyle));
        } else if (TraderSetting.getTraderMobileStyle() == TraderMobileStyle.Style1) {
            ViewHelper.setViewBgDrawable(this, MyTheme.getTabBarBgDrawable(mStyle));
        } else if (TraderSetting.getTraderMobileStyle() == TraderMobileStyle.Style2) {
            ViewHelper.setViewBgDrawable(this, MyTheme.getTabBarBgDrawable(mStyle));
        }
    }

    public Button[] getButtons() {
        return mButtons;
    }

    public MyBuySellPriceButton[] getmPriceButton() {
        return mPriceButton;
    }

    /**
     * The ordinals (Left 0, Right 1, Center 2) index the rows of the radii arrays in
     * getButtonDrawable, so those rows must stay in this order.
     */
    enum PositionType {
        Left, Right, Center
    }

    /**
     * Two passes: the first fills scratch arrays sized to the child count, and the second copies
     * them into arrays trimmed to the real counts. For example, 4 children of which 3 are Buttons
     * give a Button array of length 3. Only direct children are examined.
     */
    private void initView() {
        final int childCount = this.getChildCount();
        int btnCount = 0;
        int priceBtnCount = 0;
        final Button[] _buttons = new Button[childCount];
        final MyBuySellPriceButton[] _priceButton = new MyBuySellPriceButton[childCount];

        for (int i = 0; i < childCount; i++) {
            View view = this.getChildAt(i);
            if (view instanceof Button) {
                _buttons[btnCount++] = (Button) view;
            }
            if (view instanceof MyBuySellPriceButton) {
                _priceButton[priceBtnCount++] = (MyBuySellPriceButton) view;
            }
        }

        final Button[] buttons = new Button[btnCount];
        final MyBuySellPriceButton[] priceButton = new MyBuySellPriceButton[priceBtnCount];

        for (int i = 0; i < buttons.length; i++) {
            // Each button is reset to its base look, given the state-based text color and
            // deselected, so a later setMySelectView starts from a known state.
            ViewHelper.setButton(_buttons[i], 0);
            _buttons[i].setTextColor(getButtonColor());
            _buttons[i].setSelected(false);
            buttons[i] = _buttons[i];
            if (!TraderSetting.IsDefaultStyle()) {
                buttons[i].setTypeface(Typeface.DEFAULT_BOLD);
            }
        }

        for (int i = 0; i < priceButton.length; i++) {
            priceButton[i] = _priceButton[i];
        }

        mButtons = buttons;
        mPriceButton = priceButton;

        // Maps the clicked view back to an index by comparing view IDs, so children need distinct
        // IDs. A view matching no ID leaves the selection unchanged.
        mListener = new OnClickListener() {
            public void onClick(View v) {
                if (mPriceButton.length > 0) {
                    for (int i = 0; i < mPriceButton.length; i++) {
                        if (v.getId() == mPriceButton[i].getId()) {
                            setMySelectView(i);
                            return;
                        }
                    }
                } else {
                    for (int i = 0; i < mButtons.length; i++) {
                        if (v.getId() == mButtons[i].getId()) {
                            setMySelectView(i);
                            break;
                        }
                    }
                }
            }
        };
    }

    /**
     * Finds the first and last visible children and gives them the rounded Left and Right
     * backgrounds, with Center for those between. With 4 buttons where index 0 is GONE, leftPos
     * becomes 1 and rightPositon 3, so index 1 gets Left, index 2 Center and index 3 Right. The
     * hidden index 0 keeps its old background. If only one child is visible the indices meet, and
     * no background is set.
     */
    private void resetChildButtonBGDrawable() {
        if (mPriceButton.length > 0) {
            int leftPos = 0;
            int rightPositon = mPriceButton.length - 1;
            // Both scans stop once the indices meet, so they never cross even when every child is
            // hidden.
            for (; mPriceButton[leftPos].getVisibility() != View.VISIBLE && leftPos < rightPositon; leftPos++) {
                // find left pos
            }
            for (; mPriceButton[rightPositon].getVisibility() != View.VISIBLE && leftPos < rightPositon; rightPositon--) {
                // find right pos
            }

            if (leftPos < rightPositon) {
                ViewHelper.setViewBgDrawable(mPriceButton[leftPos],
                        getButtonDrawable(PositionType.Left));
                ViewHelper.setViewBgDrawable(mPriceButton[rightPositon],
                        getButtonDrawable(PositionType.Right));

                for (int i = leftPos + 1; i < rightPositon; i++) {
                    ViewHelper.setViewBgDrawable(mPriceButton[i],
                            getButtonDrawable(PositionType.Center));
                }
            }
        } else {

            int leftPos = 0;
            int rightPositon = mButtons.length - 1;

            for (; mButtons[leftPos].getVisibility() != View.VISIBLE && leftPos < rightPositon; leftPos++) {
                // find left pos
            }
            for (; mButtons[rightPositon].getVisibility() != View.VISIBLE && leftPos < rightPositon; rightPositon--) {
                // find right pos
            }

            if (leftPos < rightPositon) {
                ViewHelper.setViewBgDrawable(mButtons[leftPos], getButtonDrawable(PositionType.Left));
                ViewHelper
                        .setViewBgDrawable(mButtons[rightPositon], getButtonDrawable(PositionType.Right));

                for (int i = leftPos + 1; i < rightPositon; i++) {
                    ViewHelper.setViewBgDrawable(mButtons[i], getButtonDrawable(PositionType.Center));
                }
            }
        }

    }

    /**
     * Runs only for the non-default Style1 and Style2, and only recolors mButtons. If the theme
     * returns null, the colors set in initView remain.
     */
    private void resetChildButtonTextColor() {
        if (!TraderSetting.IsDefaultStyle())
            if ((TraderSetting.getTraderMobileStyle() == TraderMobileStyle.Style1
                    || TraderSetting.getTraderMobileStyle() == TraderMobileStyle.Style2)) {
                ColorStateList colorStateList = MyTheme.getTabBarTextColor(mStyle);

                if (colorStateList != null) {
                    for (int i = 0; i < mButtons.length; i++) {
                        mButtons[i].setTextColor(colorStateList);
                    }
                }
            }
    }

    /**
     * No setup here; child discovery waits for setMyButtonBar or resetChildVisible.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void onClick(View v) {
    }

    /**
     * Main setup entry point: it initializes lazily, rebuilds backgrounds and text colors, and
     * then selects the child at the given index.
     */
    public void setMyButtonBar(int foucs) {

        if (mButtons == null)
            initView();

        resetChildButtonBGDrawable();

        resetChildButtonTextColor();

        mSelect = foucs;

        setMySelectView(foucs);
    }

    /**
     * childPos always indexes mButtons, even when price buttons exist. The backgrounds are rebuilt
     * afterwards so the rounded ends follow the new first and last visible children.
     */
    public void resetChildVisible(int childPos, int visible) {
        if (mButtons == null)
            initView();

        mButtons[childPos].setVisibility(visible);

        resetChildButtonBGDrawable();

        resetChildButtonTextColor();
    }

    /**
     * ColorStateList takes the first row whose states match, so the enabled rows come first and
     * any disabled button falls through to the third row.
     */
    private ColorStateList getButtonColor() {
        int[][] states = new int[][] {

                new int[] {
                        android.R.attr.state_selected, android.R.attr.state_enabled
                },

                new int[] {
                        -android.R.attr.state_selected, android.R.attr.state_enabled
                },

                new int[] {
                        -android.R.attr.state_enabled
                }
        };

        int unselectColor = MyTheme.getBtnTextColor();
        int selectColor = MyTheme.getNormalTextColor();

        // Buy/sell bars in the default style replace both colors with their own theme entries and
        // keep the generic values as fallbacks.
        if (TraderSetting.IsDefaultStyle()) {
            if (mStyle == STYLE3) {// buySell
                unselectColor = MyTheme.getColor("place_BuySell_UnSelectTextColor",
                        unselectColor);
                selectColor = MyTheme.getColor("place_BuySell_SelectedTextColor", selectColor);
            }
        }

        int[] colors = new int[] {
                DrawableHelper.getMyColor(selectColor, 1, 255),
                DrawableHelper.getMyColor(unselectColor, 1,
                        255),
                DrawableHelper.getMyColor(TraderPreferences.COLOR_DISABLE, 0.8f, 16)
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);
        return colorStateList;
    }

    /**
     * Uses the current global mobile style, so backgrounds follow a style change the next time
     * they are reset.
     */
    private Drawable getButtonDrawable(final PositionType posType) {
        return getButtonDrawable(TraderSetting.getTraderMobileStyle(), posType);
    }

    /**
     * Builds a StateListDrawable from three drawables chosen by global style, bar style and the
     * child's end position. The radii arrays follow GradientDrawable.setCornerRadii: four x/y
     * pairs for top-left, top-right, bottom-right and bottom-left. So {10,10,0,0,0,0,10,10} rounds
     * only the left corners, which suits the leftmost child.
     */
    private Drawable getButtonDrawable(final TraderMobileStyle traderMobileStyle,
            final PositionType posType) {
        final StateListDrawable ret = new StateListDrawable();

        Drawable pressed = null;
        Drawable selected = null;
        Drawable normal = null;

        if (traderMobileStyle == TraderMobileStyle.Default) {// default
            final float[][] radii = {
                    {
                            10, 10, 0, 0, 0, 0, 10, 10
                    },
                    {
                            0, 0, 10, 10, 10, 10, 0, 0
                    },
                    {
                            0, 0, 0, 0, 0, 0, 0, 0
                    }
            };

            int srcColor;
            if (mStyle >= 0) {
                srcColor = MyTheme.getButtonBarFGColor(mStyle, false);
            } else {
                // With no viewStyle attribute the theme's "bg_btn" color is used, and 0xFFD1C2A4
                // is the fallback when the theme has no such entry.
                srcColor = MyTheme.getColor("bg_btn", 0xFFD1C2A4);
            }

            pressed = DrawableHelper.newGradientDrawable(DrawableHelper.getMyColor(srcColor, 0.9f),
                    true, false);
            ((GradientDrawable) pressed).setCornerRadii(radii[posType.ordinal()]);

            normal = DrawableHelper.newGradientDrawable(srcColor, true, false);
            ((GradientDrawable) normal).setCornerRadii(radii[posType.ordinal()]);

            // In the default style a selected child shows a transparent background. Only the
            // buy/sell ends get a colored selected state, with the Left end taking the buy color.
            selected = TraderFunc.getResDrawable(getContext(), R.drawable.transparent);
            if (mStyle == STYLE3 && posType != PositionType.Center) {
                boolean isBuy = (posType == PositionType.Left) ? true : false;
                boolean isSelect = true;
                int buySelectColor = MyTheme.getButtonBarFGColor(isBuy, isSelect);

                selected = DrawableHelper.newGradientDrawable(buySelectColor, false, true);
            }

        } else if (traderMobileStyle == TraderMobileStyle.Style1) {// tabbar
            final float[] normalRadii = {
                    10, 10, 10, 10, 10, 10, 10, 10
            };

            // Rounds only the top corners. The unselected variants below round just the outer top
            // corner of an end child, and none on a center child.
            final float[] tabbarSelectedRadii = {
                    10, 10, 10, 10, 0, 0, 0, 0
            };

            final float[][] tabbarUnSelectedRadiis = {
                    {
                            10, 10, 0, 0, 0, 0, 0, 0
                    },
                    {
                            0, 0, 10, 10, 0, 0, 0, 0
                    },
                    {
                            0, 0, 0, 0, 0, 0, 0, 0
                    }
            };

            int selectColor;
            int unselectColor;

            if (mStyle >= 0) {
                selectColor = MyTheme.getButtonBarFGColor(mStyle, true);
                unselectColor = MyTheme.getButtonBarFGColor(mStyle, false);
            } else {
                selectColor = MyTheme.getColor("bg_btn", 0xFFD1C2A4);
                unselectColor = selectColor;
            }

            if (mStyle == STYLE4) {// tabbar
                selectColor = MyTheme.getTabBarFGColor(true);
                unselectColor = MyTheme.getTabBarFGColor(false);

                pressed = DrawableHelper.newGradientDrawable(
                        DrawableHelper.getMyColor(selectColor, 0.9f), false, true);
                ((GradientDrawable) pressed).setCornerRadii(tabbarSelectedRadii);

                normal = DrawableHelper.newGradientDrawable(unselectColor, false, false);
                ((GradientDrawable) normal).setCornerRadii(tabbarUnSelectedRadiis[posType
                        .ordinal()]);

                selected = DrawableHelper.newGradientDrawable(selectColor, false, false);
                ((GradientDrawable) selected).setCornerRadii(tabbarSelectedRadii);

            } else if (mStyle == STYLE3) {
                // The buy check reads mButtons at the position type's ordinal, so the Left end
                // looks at mButtons[0] and the Right end at mButtons[1], whichever buttons are
                // actually visible.
                boolean isBuy = (mButtons[posType.ordinal()].getId() == R.id.button_buy) ? true
                        : false;
                int buySellSelectColor = MyTheme.getButtonBarFGColor(isBuy, true);
                int buySellUnSelectColor = MyTheme.getButtonBarFGColor(isBuy, false);

                pressed = DrawableHelper.newGradientDrawable(
                        DrawableHelper.getMyColor(buySellSelectColor, 0.9f), false, true);
                ((GradientDrawable) pressed).setCornerRadii(normalRadii);

                normal = DrawableHelper.newGradientDrawable(buySellUnSelectColor, true, true);
                ((GradientDrawable) normal).setCornerRadii(normalRadii);

                selected = DrawableHelper.newGradientDrawable(buySellSelectColor, false, true);

            } else {// normal
                pressed = DrawableHelper.newGradientDrawable(
                        DrawableHelper.getMyColor(selectColor, 0.9f), false, true);
                ((GradientDrawable) pressed).setCornerRadii(normalRadii);

                normal = DrawableHelper.newGradientDrawable(unselectColor, true, true);
                ((GradientDrawable) normal).setCornerRadii(normalRadii);

                selected = DrawableHelper.newGradientDrawable(selectColor, true, true);
                ((GradientDrawable) selected).setCornerRadii(normalRadii);
            }
        } else if (traderMobileStyle == TraderMobileStyle.Style2) {
            final float[] normalRadii = {
                    10, 10, 10, 10, 10, 10, 10, 10
            };

            final float[] tabbarSelectedRadii = {
                    10, 10, 10, 10, 0, 0, 0, 0
            };

            final float[][] tabbarUnSelectedRadiis = {
                    {
                            10, 10, 0, 0, 0, 0, 0, 0
                    },
                    {
                            0, 0, 10, 10, 0, 0, 0, 0
                    },
                    {
                            0, 0, 0, 0, 0, 0, 0, 0
                    }
            };

            int selectColor;
            int unselectColor;

            if (mStyle >= 0) {
                selectColor = MyTheme.getButtonBarFGColor(mStyle, true);
                unselectColor = MyTheme.getButtonBarFGColor(mStyle, false);
            } else {
                selectColor = MyTheme.getColor("bg_btn", 0xFFD1C2A4);
                unselectColor = selectColor;
            }

            if (mStyle == STYLE4) {// tabbar
                selectColor = MyTheme.getTabBarFGColor(true);
                unselectColor = MyTheme.getTabBarFGColor(false);

                pressed = DrawableHelper.newGradientDrawable(
                        DrawableHelper.getMyColor(selectColor, 0.9f), false, true);
                ((GradientDrawable) pressed).setCornerRadii(tabbarSelectedRadii);

                normal = DrawableHelper.newGradientDrawable(unselectColor, false, false);
                ((GradientDrawable) normal).setCornerRadii(tabbarUnSelectedRadiis[posType
                        .ordinal()]);

                selected = DrawableHelper.newGradientDrawable(selectColor, false, false);
                ((GradientDrawable) selected).setCornerRadii(tabbarSelectedRadii);

            } else if (mStyle == STYLE3) {// buysell
                // In Style2 the buy side comes from buyButtonPosition rather than a view ID, and
                // no corner radii are set in this branch.
                boolean isBuy = (posType.ordinal() == getBuyButtonPosition()) ? true : false;
                int buySellSelectColor = MyTheme.getButtonBarFGColor(isBuy, true);
                int buySellUnSelectColor = MyTheme.getButtonBarFGColor(isBuy, false);

                pressed = DrawableHelper.newGradientDrawable(
                        DrawableHelper.getMyColor(buySellSelectColor, 0.9f), false, false);

                normal = DrawableHelper.newGradientDrawable(buySellUnSelectColor, false, false);

                selected = DrawableHelper.newGradientDrawable(buySellSelectColor, false, false);

            } else {// normal
                pressed = DrawableHelper.newGradientDrawable(
                        DrawableHelper.getMyColor(selectColor, 0.9f), false, false);
                ((GradientDrawable) pressed).setCornerRadii(normalRadii);

                normal = DrawableHelper.newGradientDrawable(unselectColor, true, false);
                ((GradientDrawable) normal).setCornerRadii(normalRadii);

                selected = DrawableHelper.newGradientDrawable(selectColor, true, false);
                ((GradientDrawable) selected).setCornerRadii(normalRadii);
            }
        }

        // The order of addState matters because the first matching entry wins. Pressed applies
        // only while not selected, and the empty state set matches everything, so normal must come
        // last.
        if (pressed != null) {
            ret.addState(new int[] {
                    -android.R.attr.state_selected, android.R.attr.state_pressed
            }, pressed);
        }
        if (selected != null) {
            ret.addState(new int[] {
                    android.R.attr.state_selected
            }, selected);
        }
        if (normal != null) {
            ret.addState(new int[] {}, normal);
        }

        return ret;
    }

    /**
     * Selects the child at focus and deselects all others. A focus outside the array leaves every
     * child deselected but is still stored in mSelect.
     */
    public void setMySelectView(int focus) {

        mSelect = focus;

        if (mPriceButton.length > 0) {
            for (int i = 0; i < mPriceButton.length; i++) {
                if (i == focus) {
                    mPriceButton[i].setSelected(true);
                } else {
                    mPriceButton[i].setSelected(false);
                }

            }
        } else {
            for (int i = 0; i < mButtons.length; i++) {
                if (i == focus) {
                    mButtons[i].setSelected(true);
                } else {
                    mButtons[i].setSelected(false);
                }
            }
        }

    }

    public int getMySelect() {
        return mSelect;
    }

    public int getBuyButtonPosition() {
        return buyButtonPosition;
    }

    /**
     * Takes effect the next time backgrounds are rebuilt, not immediately.
     */
    public void setbuyButtonPosition(int positionBuy) {
        buyButtonPosition = positionBuy;
    }

    /**
     * pos indexes the price buttons when there are any, and the plain buttons otherwise.
     */
    public void setButtonEnable(int pos, boolean enabled) {
        if (mPriceButton.length > 0) {
            mPriceButton[pos].setEnabled(enabled);
        } else {
            mButtons[pos].setEnabled(enabled);
        }
    }

    /**
     * Receives the child's index in whichever array was wired, not its view ID.
     */
    public interface OnChildButtonClickListener {
        void onClick(int position);
    }

    /**
     * Replaces any earlier listener on that button. The internal handler runs first so the
     * selection is current when the caller's listener fires. It always indexes mButtons and needs
     * mListener, so it is only usable after setup.
     */
    public void setButtonOnClick(int select, final OnClickListener listener) {
        Button btn = mButtons[select];
        btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mListener.onClick(v);
                listener.onClick(v);
            }
        });
    }

    /**
     * Each child gets its own wrapper, and the final local captures that child's index so every
     * callback reports its own position.
     */
    public void setOnChildButtonClickListener(final OnChildButtonClickListener childBtnlistener) {
        if (mPriceButton.length > 0) {
            for (int i = 0; i < mPriceButton.length; i++) {
                final int position = i;
                mPriceButton[i].setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        mListener.onClick(v);
                        childBtnlistener.onClick(position);
                    }
                });

            }
        } else {
            for (int i = 0; i < mButtons.length; i++) {
                final int position = i;
                mButtons[i].setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        mListener.onClick(v);
                        childBtnlistener.onClick(position);
                    }
                });
            }
        }
    }

}
