/*
 * Binds rows of a search-result cursor to list row views for a SimpleCursorAdapter. The projection
 * fixes the cursor column order, and columnIndexes gives where fromColumns sit in it, matching the
 * switch cases in setViewValue. The number cell also sets the whole row's background.
 */
package com.dormedex.imakonyv.ui.search;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.selrovex.CursorFormatter;
import com.dormedex.imakonyv.R;

public class SearchResultViewBinder implements SimpleCursorAdapter.ViewBinder
{
    /**
     * Order here fixes the cursor indexes that setViewValue switches on, so reordering it breaks
     * columnIndexes and the case labels.
     */
    public static final String[] projection =
        {"_id", 
        "num_id",
        "subId1",
        "subOrigin1",
        "locid",
        "region",
        "title",
        "song_id",
        "favorite",
        "tags",};
    
    public static final String[] fromColumns =
        {"num_id",
        "subOrigin1",
        "title",
        "favorite",};
    
    /**
     * Positions of fromColumns within projection: num_id is 1, subOrigin1 is 3, title is 6,
     * favorite is 8.
     */
    public static final int[] columnIndexes =
        { 1, 3, 6, 8 };
            
    public static final int[] toViewIds =
            {R.id.tvNum, R.id.tvOrigin, R.id.tvTitle, R.id.ivFavorite};


    
    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.widget.SimpleCursorAdapter.ViewBinder#setViewValue
     * (android.view.View, android.database.Cursor, int)
     */
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
    {
        int rowIndex;
        boolean result = true;
        switch(columnIndex)
        {
            case 1:
            {
                // Passes num_id (1) and subId1 (2); a null result leaves the cell blank rather
                // than stale from a recycled row.
                String num = CursorFormatter.joinColumns(cursor, 1, 2);
                TextView txvNum = (TextView)view;

                if(num != null)
                {
                    txvNum.setText(num);
                }
                else
                {
                    txvNum.setText("");
                }
                
                rowIndex = cursor.getPosition();
                // The cast assumes the number view's parent is a RelativeLayout.
                RelativeLayout rowView = (RelativeLayout)view.getParent();
                
                // alternate row backgrounds by even/odd position
                if(rowIndex == ((rowIndex >> 1) << 1))
                {
                    rowView.setBackgroundResource(R.drawable.row_even);
                }
                else
                {
                    rowView.setBackgroundResource(R.drawable.row_odd);
                }
                
            }
            break;

            case 3:
            case 5:
            {
                TextView txvText = (TextView)view;
                // Passes subOrigin1 (3) and region (5) to coalesceColumns.
                txvText.setText(CursorFormatter.coalesceColumns(cursor, 3, 5));
            }
            break;

            case 6:
            {
                TextView txvSong = (TextView)view;
                txvSong.setText(cursor.getString(columnIndex));
            }
            break;

            case 8:
            {
                ImageView star = (ImageView)view;
                Drawable icon = null;
                // A favorite value of zero or less leaves icon null, so setImageDrawable clears
                // any star left from a recycled row.
                if(cursor.getLong(columnIndex) > 0)
                {
                    icon = star.getResources().getDrawable(R.drawable.ic_star_small_on);
                }
                if(icon != null)
                {
                    icon.setBounds(0, 0, 32, 32);
                }
                star.setImageDrawable(icon);
            }
            break;
        }

        // Always true, so the adapter does not apply its own default binding to these views.
        return result;
    }
}
