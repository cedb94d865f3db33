/*
 * Shows a short text bubble anchored above a view and dismisses it after three seconds. showPopup
 * inflates the bubble layout, fills in the text and the themed drawables, then hands the window to
 * positionPopup. positionPopup measures the content and clamps it horizontally inside the visible
 * display frame. It puts the bubble above the anchor when there is room, otherwise at the frame's
 * top, and slides the arrow so it points at the anchor's centre. getTotalTranslationY feeds the
 * anchor position by summing vertical translations up the view tree.
 */
package cn.norvavio.note.base.util;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.norvavio.note.base.DrawableRes;
import cn.norvavio.note.base.IdRes;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.LayoutRes;
import cn.norvavio.note.base.StyleRes;
import cn.norvavio.note.base.eventcenter.EventCenter;

public class BubblePopup
{
    /**
     * Adds the view's translationY to that of each View ancestor, stopping at a non-View parent or
     * after 100 ancestors, and truncates the float sum to int; e.g. 10.5 on the view and 5 on its
     * parent gives 15.
     */
    private static int getTotalTranslationY( View v )
    {
        float y = v.getTranslationY();
        ViewParent parent = v.getParent();
        int count = 0;
        while ( parent != null && parent instanceof View )
        {
            if ( count >= 100 )
                break;

            y += ( ( View ) parent ).getTranslationY();
            parent = parent.getParent();
            count++;
        }

        return ( int ) y;
    }

    public static void showPopup( View v, String text )
    {
        Context context = v.getContext();

        final LinearLayout layout = ( LinearLayout ) LayoutInflater.from( context ).inflate( LayoutRes.public_text_popup_layout, null );
        TextView tv = ( TextView ) layout.findViewById( IdRes.text_popup_tv );
        tv.setText( text );

        final PopupWindow popupWindow = new PopupWindow( context );
        // Alpha is zero, so the window background is fully transparent and only the bubble
        // drawables inside the layout are visible.
        popupWindow.setBackgroundDrawable( new ColorDrawable( 0x00ffffff ) );
        popupWindow.setFocusable( true );
        popupWindow.setContentView( layout );
        // Returning false leaves every touch to the popup's normal handling.
        popupWindow.setTouchInterceptor( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event )
            {
                return false;
            }
        } );
        layout.findViewById( IdRes.bubble_content ).setBackgroundDrawable( ITheme.getFillingDrawable( DrawableRes.bubble, ITheme.FillingColor.nine ) );
        ImageView arrow = ( ImageView ) layout.findViewById( IdRes.bubble_bottom );
        arrow.setImageDrawable( ITheme.getFillingDrawable( DrawableRes.bubble_bottom, ITheme.FillingColor.nine ) );

        positionPopup( popupWindow, v, layout );
    }

    private static void positionPopup( final PopupWindow popupWindow, View parentView, View popupContent )
    {

        // Anchor rectangle in window coordinates, shifted up by the summed translations; e.g. a
        // top of 300 with 15 of translation becomes 285.
        int[] location = new int[2];
        parentView.getLocationInWindow( location );
        Rect anchorRect = new Rect( location[0], location[1], location[0] + parentView.getWidth(), location[1] + parentView.getHeight() );
        anchorRect.offset( 0, -getTotalTranslationY( parentView ) );

        int popupWidth = 0;
        int popupHeight = 0;

        // Forces wrap_content on both axes so the measure below yields the content's natural size.
        if ( popupContent.getLayoutParams() != null )
        {
            popupContent.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            popupContent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        else
        {
            popupContent.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT ) );
        }

        // Under UNSPECIFIED the size value 1000 is ignored, so the content may measure wider or
        // taller than the screen.
        int widthSpec = View.MeasureSpec.makeMeasureSpec( 1000, View.MeasureSpec.UNSPECIFIED );
        int heightSpec = View.MeasureSpec.makeMeasureSpec( 1000, View.MeasureSpec.UNSPECIFIED );

        popupContent.measure( widthSpec, heightSpec );
        popupHeight = popupContent.getMeasuredHeight();
        popupWidth = popupContent.getMeasuredWidth();

        int marginlr = 0;
        int contentLeft;

        // calc display rect
        Rect displayRect = new Rect();

        parentView.getWindowVisibleDisplayFrame( displayRect );
        // A frame with negative left and top is replaced by the full display size starting at the
        // origin.
        if ( displayRect.left < 0 && displayRect.top < 0 )
        {
            displayRect.set( 0, 0, DisplayUtil.getDisplayWidth( parentView.getContext() ), DisplayUtil.getDisplayHeight( parentView.getContext() ) );
        }

        // DisplayUtil can also demand the full display regardless of the visible frame.
        if ( DisplayUtil.shouldUseFullDisplay( parentView.getContext() ) )
        {
            displayRect.set( 0, 0, DisplayUtil.getDisplayWidth( parentView.getContext() ), DisplayUtil.getDisplayHeight( parentView.getContext() ) );
        }

        // Centres the popup on the anchor, then clamps it: max keeps it right of the frame's left
        // edge, and the outer min, applied last, keeps its right edge inside, so a popup wider
        // than the frame follows the right bound. Example: centre 50, width 200, frame 0..1080
        // gives -50, raised to 0, and min with 880 leaves 0.
        contentLeft = Math.min( Math.max( anchorRect.centerX() - popupWidth / 2, displayRect.left + marginlr ), displayRect.right - popupWidth - marginlr );

        int dh2 = displayRect.top;
        int dh = anchorRect.top - displayRect.top;
        int contentTop = 0;
        // dh is the free space between the frame top and the anchor top; e.g. anchor top 400,
        // frame top 60 and height 120 give 340 of room and a top of 280. A bubble that does not
        // fit is pinned to the frame top and may cover the anchor.
        if ( popupHeight <= dh )
        {
            contentTop = anchorRect.top - popupHeight;
        }
        else
        {
            contentTop = dh2;
        }

        View v = popupContent.findViewById( IdRes.bubble_bottom );
        // Sets the arrow's left margin so its centre lands on the anchor's centre, using the width
        // measured above; e.g. anchor centre 540, popup left 440 and a 20 px arrow give 90. Only
        // LinearLayout params are adjusted.
        if ( v.getLayoutParams() != null && v.getLayoutParams() instanceof LinearLayout.LayoutParams )
        {
            LinearLayout.LayoutParams param = ( LinearLayout.LayoutParams ) v.getLayoutParams();
            param.setMargins( anchorRect.centerX() - contentLeft - v.getMeasuredWidth() / 2, param.topMargin, param.rightMargin, param.bottomMargin );
        }
        // The window is sized to the measured content, so the arrow margin and offsets computed
        // above match what is shown.
        popupWindow.setWidth( popupWidth );
        popupWindow.setHeight( popupHeight );

        popupWindow.setAnimationStyle( StyleRes.PopupAnimation );
        // LEFT|TOP gravity makes contentLeft and contentTop absolute offsets from the window's
        // top-left corner.
        popupWindow.showAtLocation( parentView, Gravity.LEFT | Gravity.TOP | Gravity.DISPLAY_CLIP_VERTICAL, contentLeft, contentTop );
        popupWindow.update();
        // Dismisses after 3000 ms; any exception from dismiss is swallowed so the delayed task
        // cannot crash.
        EventCenter.getInstance().postDelayed( new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    popupWindow.dismiss();
                }
                catch ( Exception e )
                {

                }

            }
        }, 3000 );
    }

}
