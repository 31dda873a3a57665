/*
 * Keeps its own list of drawer menu entries, replaced as a whole by resetItems, and turns each
 * entry into either a header row or a clickable option row for a list view. getView reuses a
 * recycled row when one is passed in and inflates a new one otherwise. newView stores a view
 * holder in the row's tag, and bindView reads that holder back to set the text and icon. Entries
 * whose type is not OPTION are treated as headers everywhere and are disabled for clicks.
 */
package ru.ralvodex.myugra.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;

/**
 * Специальный адаптер для отображения пунктов меню в выезжающей панели
 */
public final class DrawerMenuListAdapter extends BaseAdapter {
    /**
     * View type ids must lie in the range 0 to getViewTypeCount() - 1, because the list keeps its
     * recycled rows per type id.
     */
    private static final int ITEM_TYPE_HEADER = 0;
    private static final int ITEM_TYPE_OPTION = 1;

    /**
     * Owned by the adapter: entries from a caller's list are copied in, so later changes to that
     * list do not show until resetItems is called again.
     */
    private final List<DrawerMenuItem> mItems;

    /**
     * Конструктор для адаптера
     */
    public DrawerMenuListAdapter() {
        super();
        mItems = new ArrayList<DrawerMenuItem>();
    }

    /**
     * Заменяет список всех элементов меню
     *
     * @param items Список меню
     */
    public void resetItems(List<DrawerMenuItem> items) {
        mItems.clear();
        // A null list leaves the menu empty instead of failing.
        if (items != null) {
            mItems.addAll(items);
        }
        // Without this the list view keeps showing the old rows and the old count.
        notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DrawerMenuItem getItem(int position) {
        return mItems.get(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // The id is just the position, so an entry's id changes when the list is reset in a
        // different order.
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getViewTypeCount() {
        // The larger of 1 and 0, plus one, gives 2: one slot for each type id.
        return Math.max(ITEM_TYPE_OPTION, ITEM_TYPE_HEADER) + 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemViewType(int position) {
        final DrawerMenuItem item = getItem(position);
        // Any type other than OPTION, including a null type, becomes a header row.
        return item.type == DrawerMenuItem.Type.OPTION ? ITEM_TYPE_OPTION : ITEM_TYPE_HEADER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled(int position) {
        // Header rows report themselves disabled, so the list does not treat them as clickable.
        return getItemViewType(position) == ITEM_TYPE_OPTION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        final int itemViewType = getItemViewType(position);
        // A recycled view comes from the same view type as this position, so its tag holds the
        // holder class that bindView casts to.
        if (view == null) {
            view = newView(itemViewType, parent);
        }

        bindView(itemViewType, position, view);

        return view;
    }

    // Создать View необходимого типа
    private View newView(int itemViewType, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = null;

        if (itemViewType == ITEM_TYPE_HEADER) {
            // Passing the parent with false gives the row the parent's layout params without
            // attaching it; the list attaches the row itself.
            view = inflater.inflate(R.layout.drawer_menu_header, parent, false);

            final HeaderViewHolder holder = new HeaderViewHolder();
            holder.textView = (TextView) view.findViewById(R.id.drawer_menu_header_text_view);
            view.setTag(holder);
        } else
            if (itemViewType == ITEM_TYPE_OPTION) {
                view = inflater.inflate(R.layout.drawer_menu_item, parent, false);

                final OptionViewHolder holder = new OptionViewHolder();
                holder.textView = (TextView) view.findViewById(R.id.drawer_menu_item_text);
                holder.iconView = (ImageView) view.findViewById(R.id.drawer_menu_item_icon);
                view.setTag(holder);
            }

        return view;
    }

    // Наполнить существующий View необходимыми данными
    private void bindView(int itemViewType, int position, View view) {
        final DrawerMenuItem item = getItem(position);
        if (itemViewType == ITEM_TYPE_HEADER) {
            final HeaderViewHolder holder = (HeaderViewHolder) view.getTag();
            holder.textView.setText(item.textResId);
        } else
            if (itemViewType == ITEM_TYPE_OPTION) {
                final OptionViewHolder holder = (OptionViewHolder) view.getTag();
                holder.textView.setText(item.textResId);
                // Header entries never reach this branch, so only options need an icon resource.
                holder.iconView.setImageResource(item.iconResId);
            }
    }

    // Класс, содержащий ссылки на View-элементы, отображающие данные для опции меню
    private static class OptionViewHolder {
        public TextView textView;
        public ImageView iconView;
    }

    // Классе, содержащий ссылки на View-элементы, отображающие данные для заголовка
    private static class HeaderViewHolder {
        public TextView textView;
    }
}
