package de.dortabex.ui.easydialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EDAdapter extends BaseAdapter {
    /***************************************
     * Inner types
     ***************************************/
    public enum EDAdapterLayoutType {
        ED_ADAPTER_LAYOUT_STANDARD,
        ED_ADAPTER_LAYOUT_DELETE
    }

    /***************************************
     * Private vars
     ***************************************/
    private final List<EDElement> elements;

    /***************************************
     * Constructors
     ***************************************/
    public EDAdapter() {
        this.elements = new ArrayList<>();
    }

    /***************************************
     * Getter and setter
     ***************************************/
    public List<EDElement> getItems() {
        return this.elements;
    }

    /***********************
     * Functions
     ***********************/

    public void setLayoutType(EDAdapterLayoutType type) {

        for (EDElement element : elements) {
            element.setLayoutType(type);
        }

        this.notifyDataSetChanged();
    }

    /**
     * Removes the selected elements through the iterator, which avoids a
     * ConcurrentModificationException, and returns them in list order with a single refresh.
     */
    public ArrayList<EDElement>  removeSelectedItems() {
        ArrayList<EDElement> ret = new ArrayList<>();

        Iterator<EDElement> iterator = this.elements.iterator();

        while (iterator.hasNext()) {
            EDElement item = iterator.next();
            if (item.isSelected()) {
                ret.add(item);
                iterator.remove();
            }
        }

        this.notifyDataSetChanged();
        return ret;
    }
    public void addItem(EDElement el) {
         this.elements.add(el);
         this.notifyDataSetChanged();
    }
    public void addItems(List<EDElement> els) {
        this.elements.addAll(els);
        this.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType must return a value from 0 to this count minus one, so every element's
        // view type has to fit that range.
        return  EDElementType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return this.elements.get(position).getViewType();
    }

    /**
     * Get the number of EDElements
     * @return - count (int)
     */
    @Override
    public int getCount() {
        return this.elements.size();
    }

    /**
     * Removes all elements of the Adapter
     */
    public void clear() {
        this.elements.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Get an Item of the DataSet
     * @param pos - The position of the desired Item
     * @return - The selected EDElement
     */
    @Override
    public Object getItem(int pos) {
        return this.elements.get(pos);
    }

    /**
     * Sets an Item of the DataSet to a specific EDElement
     * @param newval - New EDElement
     * @param pos - The position
     */
    public void setItem(EDElement newval, int pos) {
        this.elements.set(pos, newval);
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The element builds or recycles its own view; convertView can come from any element with
        // the same view type.
        return elements.get(position).getElementView(convertView);
    }

    @Override
    public boolean isEnabled(int position) {
        // Header and label elements cannot be clicked, while null entries count as enabled.
        return (elements.get(position) == null || !(elements.get(position) instanceof EDHeaderElement) && !(elements.get(position) instanceof EDLabelElement));
    }

    /**
     * Get the Id of an Item -> position
     * @param position - The position of the desired Item
     * @return - The id
     */
    @Override
    public long getItemId(int position) {
        // The id is the position, so an element's id changes when earlier elements are removed.
        return position;
    }
}
