package unnamed;

import android.view.View;
import android.widget.ListView;

/** Told by org.linphone.ui.DragNDropListView while a row is dragged. */
public interface DragListener {

    /** A drag of the row shown by itemView starts (the list draws a floating copy of it). */
    void onDragStart(View itemView);

    /** The dragged row is at x, y (list coordinates). */
    void onDrag(int x, int y, ListView listView);

    /** The drag of the row shown by itemView ended. */
    void onDragEnd(View itemView);
}
