package com.brivalor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;

import com.brivalor.adapter.BundleArrayAdapter;
import com.brivalor.data.SortBundle;
import com.brivalor.data.TdBundle;
import com.brivalor.parser.Parser;
import com.brivalor.util.Assert;
import com.brivalor.util.StringUtil;
import com.brivalor.viewholder.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Abstract implementation of a list widget where list items are represented as bundles.
 */
public abstract class BundleListWidget extends ListWidget {

    // Parse the data for the list
    private Parser mDataParser;

    // Contient des objets Bundle
    private ArrayList<Bundle> mItems;

    // Contient les items et les Bundle des sections
    private ArrayList<Bundle> mItemsWithSections = new ArrayList<Bundle>();

    // Comparateurs
    private Bundle mSortBundle;
    /**
     * IDs of items the comparator keeps at the top; they are passed to it on every sort.
     */
    private HashSet<String> mOnTopItemIds;
    private TdBundle.Comparator mComparator;

    // Uri des donnees de la liste
    private Uri mDataUri;

    /**
     * An item in the list is selected.
     */
    private OnListItemSelectedListener mListItemSelectedListener;


    /**
     * Initializes the widget (items) with its arguments
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the saved state replaces the arguments. Items, data URI and sort order
        // then come from onSaveInstanceState rather than the original arguments.
        Bundle args = (savedInstanceState == null ? getArguments() : savedInstanceState);

        if (args != null) {
            mItems = args.getParcelableArrayList("Bundles");
            mDataUri = (Uri) args.getParcelable("DataUri");
            mSortBundle = args.getBundle("SortBundle");
        }

        // From here on mItems is never null, even when neither source held a list.
        if (mItems == null)
            mItems = new ArrayList<Bundle>();
    }

    /**
     * Retrieve the parent listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Recuperation du listener (doit etre implemente par le parent).
        Fragment parentWidget = getParentFragment();
        // Only a parent fragment is used as the listener; an activity implementing the interface
        // is not picked up.
        if (parentWidget instanceof OnListItemSelectedListener)
            mListItemSelectedListener = (OnListItemSelectedListener) parentWidget;
    }

    /**
     * Initializes the UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // onAttach has already run, so the listener, if any, is known and single choice mode can
        // be applied.
        updateListChoiceMode();

        return view;
    }

    /**
     * Initializes the list.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get the list comparator
        mComparator = createListComparator();

        // Create the adapter
        BundleArrayAdapter listAdapter = createBundleArrayAdapter(getActivity(),
                                                                  getListItemLayoutId(),
                                                                  mItemsWithSections);
        // The adapter holds mItemsWithSections itself, so refreshList clears and refills that list
        // in place. Reassigning the field would leave the adapter showing the old list.
        listAdapter.setBitmapMemoryCache(getBitmapMemoryCache());
        listAdapter.setSectionResource(getListSectionLayoutId());
        setListAdapter(listAdapter);

        // Set on click listener
        listAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View childView) {
                AbsListView listView = getAbsListView();
                if (listView != null) {
                    int itemIdx = getListItemIdx(childView);
                    View itemView = getListItemRoot(childView);
                    // Clicks on inner views are rerouted through performItemClick with the row's
                    // root view, so onListItemClick and the choice mode treat them like a row
                    // click. The index doubles as the id.
                    listView.performItemClick(itemView, itemIdx, itemIdx);
                }
            }
        });

        // Set image click listener
        listAdapter.setOnItemImageOverlayClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View imageView) {
                AbsListView listView = getAbsListView();
                if (listView != null) {
                    int itemIdx = getListItemIdx(imageView);
                    // itemIdx indexes mItemsWithSections, which includes section rows, not mItems.
                    Bundle item = mItemsWithSections.get(itemIdx);
                    onListItemImageOverlayClick(listView, imageView, itemIdx, item);
                }
            }
        });

        // Set image share listener
        listAdapter.setOnItemShareClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View shareView) {
                AbsListView listView = getAbsListView();
                if (listView != null) {
                    int itemIdx = getListItemIdx(shareView);
                    Bundle item = mItemsWithSections.get(itemIdx);
                    onListItemShareClick(listView, shareView, itemIdx, item);
                }
            }
        });

        // Creation du parser
        Assert.assertNull(mDataParser);
        // Asserted null because onDestroyView releases and clears the parser. A parser still held
        // here means the previous view's parser was never released.
        mDataParser = createListDataParser(getActivity());
        if (mDataParser != null) {
            mDataParser.setParserListener(new Parser.ParserListener() {
                @Override
                public void onParseSuccess(Parser parser) {
                    onListDataParseSuccess(parser);
                }

                @Override
                public void onParseFailed(Parser parser, Parser.Result result) {
                    // A failed parse empties the list and ends the loading state before the
                    // subclass hook runs.
                    setItems(null);
                    onListDataParseFailed(parser, result);
                }

                @Override
                public void onParseCancelled(Parser parser) {
                    onListDataParseCancelled(parser);
                }
            });
        }

        // List data
        if (mItems.isEmpty())
            refreshListData();
        else {
            refreshList();
            setListLoading(false);
        }

        // Selection
        initSelection(savedInstanceState);
    }

    /**
     * Saves the items, the data URI and the sort bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("Bundles", mItems);
        outState.putParcelable("DataUri", mDataUri);
        outState.putBundle("SortBundle", mSortBundle);
    }

    /**
     * Releases the data parser.
     */
    @Override
    public void onDestroyView() {
        if (mDataParser != null) {
            mDataParser.release();
            mDataParser = null;
        }

        super.onDestroyView();
    }

    /**
     * Releases the selection listener.
     */
    @Override
    public void onDetach() {
        mListItemSelectedListener = null;

        super.onDetach();
    }

    /**
     * Ensures that we have something to display.
     */
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetArgs) {
        boolean allowed = false;

        if (widgetArgs != null) {
            ArrayList<Bundle> items = widgetArgs.getParcelableArrayList("Bundles");
            Uri dataUri = (Uri) widgetArgs.getParcelable("DataUri");

            // Shown when it has inline items or a URI to load them from. An empty list without a
            // URI hides it.
            allowed = ((items != null && items.isEmpty() == false) || dataUri != null);
        }

        return allowed;
    }

    /**
     * Gestion du clique sur un item de la liste.
     */
    @Override
    public void onListItemClick(AbsListView listView, View itemView, int itemIdx, long itemId) {
        // The adapter index counts section rows, so the bundle is taken from mItemsWithSections.
        Bundle itemBundle = mItemsWithSections.get(itemIdx);
        onListItemClick(listView, itemView, itemIdx, itemBundle);
    }


    /**
     * Replaces the items of the list.
     */
    public void setItems(ArrayList<Bundle> items) {
        // Items are copied, not kept, so later changes to the caller's list do not show. Passing
        // the list from getItems() empties it before the copy, leaving the list empty.
        mItems.clear();
        if (items != null)
            mItems.addAll(items);

        refreshList();
        setListLoading(false);
    }

    /**
     * Add one item in the list.
     */
    public void addItem(Bundle newItem) {
        if (mItems != null && newItem != null) {
            mItems.add(newItem);
            refreshList();
        }
    }

    /**
     * Remove one item from the list.
     */
    public void removeItem(Bundle itemToRemove) {
        if (mItems != null && itemToRemove != null) {
            int itemIdx = getListItemIdx(itemToRemove);
            if (itemIdx != -1) {
                // itemIdx indexes mItemsWithSections, which includes section rows, not mItems.
                mItems.remove(mItemsWithSections.get(itemIdx));
                refreshList();
            }
        }
    }

    /**
     * The list has sections or not.
     */
    public boolean hasSections() {
        // A section layout id of 0 turns sections off, and getItemSectionLabel is then never
        // called.
        return (getListSectionLayoutId() != 0);
    }

    /**
     * Getters & setters
     */
    public HashSet<String> getOnTopItemIds() {
        return mOnTopItemIds;
    }

    public void setOnTopItemIds(HashSet<String> val) {
        mOnTopItemIds = val;
    }

    /**
     * Met a jour la liste des IDs pour mettre les articles au sommet de la liste.
     */
    public void updateOnTopItemIds() {
    }


    /**
     * Retourne le label de la section de l'item passe en parametre.
     * Les classe filles doit surcharger cette methode pour qu'il y ait une section de la liste.
     *
     * @param listItem Item
     */
    protected String getItemSectionLabel(Bundle listItem) {
        return null;
    }


    /**
     * Creates the comparator used to sort the list.
     */
    protected TdBundle.Comparator createListComparator() {
        return null;
    }

    /**
     * Configure the list comparator.
     */
    protected void initListComparator(TdBundle.Comparator comparator) {
        if (comparator != null) {
            comparator.setSortBundle(mSortBundle);
            comparator.setOnTopItemIds(getOnTopItemIds());
        }
    }

    /**
     * Refresh the list and its sections.
     */
    public void refreshList() {
        // On vide les listes
        mItemsWithSections.clear();

        // On recupere la liste des items a toujours afficher en haut de la liste.
        updateOnTopItemIds();

        // On re-tri la liste item si necessaire
        if (mComparator != null && mSortBundle != null) {
            // The comparator is reconfigured on every refresh, so it uses the current sort bundle
            // and the on-top IDs just updated above. Sorting happens only when both a comparator
            // and a sort bundle exist, and it reorders mItems in place.
            initListComparator(mComparator);
            Collections.sort(mItems, mComparator);
        }

        // Si la liste doit avoir des sections
        if (hasSections()) {
            // Pour chaque item, on verifie si on doit ajouter un label
            String lastSectionLbl = null;
            for (Bundle item : mItems) {
                String sectionLbl = getItemSectionLabel(item);

                // On ajoute le label avant cet item dans la liste
                if (sectionLbl != null && sectionLbl.equals(lastSectionLbl) == false) {
                    Bundle sectionBundle = new Bundle();
                    sectionBundle.putString("Text1", sectionLbl);
                    ListSectionBundle.normalize(sectionBundle);

                    mItemsWithSections.add(sectionBundle);
                    lastSectionLbl = sectionLbl;
                }

                mItemsWithSections.add(item);
            }
        }

        // Sinon la liste n'a pas de section
        else {
            mItemsWithSections.addAll(mItems);
        }

        // Refresh de l'adapter
        BundleArrayAdapter listAdapter = getBundleArrayAdapter();
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();

        // Mise a jour du choice mode de la liste
        updateListChoiceMode();
    }

    public Bundle getSortBundle() {
        return mSortBundle;
    }

    /**
     * Trie la liste des items.
     *
     * @param sortBundle Comparateur contenant l'ordre des items dans la liste.
     */
    public void sortList(Bundle sortBundle) {
        // Setting an equal sort bundle does not refresh.
        if (SortBundle.equals(mSortBundle, sortBundle) == false) {
            mSortBundle = sortBundle;
            refreshList();
        }
    }

    /**
     * Retourne l'adapter associe a la liste.
     * NB: Hierarchie tres similaire a la classe ListFragment. A noter que l'adapter
     * est cree dans la methode onActivityCreated, et non dans le constructeur.
     */
    public BundleArrayAdapter getBundleArrayAdapter() {
        return (BundleArrayAdapter) getListAdapter();
    }

    /**
     * Gestion du clique sur un item de la liste.
     */
    public void onListItemClick(AbsListView listView, View itemView, int itemIdx, Bundle itemBundle) {
        if (mListItemSelectedListener != null && getListChoiceMode() != AbsListView.CHOICE_MODE_NONE)
            mListItemSelectedListener.onListItemSelected(this, itemBundle, itemIdx);
    }

    /**
     * Clique sur l'image de cover d'un item de la liste.
     */
    public void onListItemImageOverlayClick(AbsListView listView, View itemView, int itemIdx, Bundle itemBundle) {
    }

    /**
     * Click on the list item share button.
     */
    public void onListItemShareClick(AbsListView listView, View itemView, int itemIdx, Bundle itemBundle) {
    }

    /**
     * Lance le parsing des donnees de la liste.
     */
    protected void refreshListData() {
        // Without a parser or a data URI the list is set empty, which also ends the loading state.
        if (mDataParser != null && mDataUri != null) {
            mDataParser.setUri(mDataUri);
            mDataParser.parseAsync();
        } else
            setItems(null);
    }

    public ArrayList<Bundle> getItems() {
        return mItems;
    }

    public void setListDataUri(Uri value) {
        mDataUri = value;
    }

    /**
     * The parsing of the list data has been cancelled.
     */
    public void onListDataParseCancelled(Parser parser) {
    }

    /**
     * The parsing of the list data has succeeded.
     */
    public void onListDataParseSuccess(Parser parser) {
    }

    /**
     * The parsing of the list data has failed.
     */
    public void onListDataParseFailed(Parser parser, Parser.Result result) {
    }

    /**
     * Met a jour le mode de selection de la liste.
     */
    protected void updateListChoiceMode() {
        // Single choice is set only when a listener exists; otherwise the mode is left as it was.
        if (mListItemSelectedListener != null)
            setListChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Initialisation de l'element selectionne dans la liste.
     * Le choix de l'instance de l'element selectionne est propre a chaque implementation de
     * {@link BundleListWidget}.
     */
    public final void setSelectedItem(Bundle itemBundle) {
        int itemIdx = getListItemIdx(itemBundle);
        setListSelectedIdx(itemIdx);
    }

    /**
     * Meme methode, recoit un ID a la place d'un Bundle.
     */
    public final void setSelectedItem(String itemId) {
        int itemIdx = getListItemIdxFromId(itemId);
        setListSelectedIdx(itemIdx);
    }

    /*
     * On s'assure qu'un item precis soit selectionne lors de la creation de la vue.
     */
    private void initSelection(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Applied only on first creation and only when items are already present. When items are
        // being fetched the list is still empty here, so these arguments have no effect. A bundle
        // takes precedence over an ID string, which takes precedence over an index.
        if (args != null && savedInstanceState == null && mItems.isEmpty() == false) {
            // On passe le Bundle en parametre
            Bundle itemBundle = args.getBundle("SelectedItem");

            if (itemBundle != null)
                setSelectedItem(itemBundle);

            else {
                // On passe l'id de l'element en parametre
                String itemId = args.getString("SelectedItemId");
                if (StringUtil.isNullOrEmpty(itemId) == false)
                    setSelectedItem(itemId);

                else {
                    // On passe l'index de l'element en parametre
                    int itemIdx = args.getInt("SelectedItemId", -1);
                    if (itemIdx != -1)
                        setListSelectedIdx(itemIdx);
                }
            }
        }
    }

    /*
     * Retourne la Bundle de l'element le plus proche de la vue passee en parametre.
     */
    private static Bundle getListItem(View childView) {
        Bundle itemBundle = null;

        if (childView != null) {
            try {
                // Rows carry their ViewHolder as the tag. Any other tag type fails the assertion
                // and yields null.
                ViewHolder holder = (ViewHolder) childView.getTag();
                if (holder != null)
                    itemBundle = holder.getBundle();
            } catch (ClassCastException ex) {
                Assert.fail(BundleListWidget.class.getSimpleName(), ex);
            }
        }

        return itemBundle;
    }

    /*
     * Retourne l'index d'un element de la liste en fonction d'une vue.
     */
    private int getListItemIdx(View childView) {
        Bundle itemBundle = getListItem(childView);
        return getListItemIdx(itemBundle);
    }

    /*
     * Retourne l'index d'un element de la liste en fonction de son Bundle
     */
    private int getListItemIdx(Bundle itemBundle) {
        if (itemBundle != null) {
            // Initialisation de la liste d'items contenant les sections
            final int COUNT = mItemsWithSections.size();

            // On verifie d'abord si la liste contient une reference exacte vers le Bundle.
            for (int i = 0; i < COUNT; ++i) {
                Bundle currentItem = mItemsWithSections.get(i);
                if (currentItem == itemBundle)
                    return i;
            }

            // Si on n'a pas trouve la reference exacte, on cherche avec l'ID de l'element.
            String itemId = itemBundle.getString("Id");
            return getListItemIdxFromId(itemId);
        }

        return -1;
    }

    /*
     * Retourne l'index d'un element a partir de son id.
     */
    private int getListItemIdxFromId(String itemId) {
        int itemIdx = -1;

        if (itemId != null) {
            // Recherche avec l'ID
            final int COUNT = mItemsWithSections.size();
            // The first row whose "Id" equals itemId wins, and later duplicates are never found. A
            // null ID returns -1.
            for (int i = 0; i < COUNT; ++i) {
                Bundle currentItem = mItemsWithSections.get(i);

                if (currentItem != null) {
                    String currentId = currentItem.getString("Id");

                    // Si les IDs se coincident
                    if (itemId.equals(currentId)) {
                        itemIdx = i;
                        break;
                    }
                }
            }
        }

        return itemIdx;
    }

    /*
     * Retourne la vue racine de l'item contenant la vue passee en parametre.
     */
    private static View getListItemRoot(View childView) {
        if (childView == null)
            return null;

        ViewParent parent = childView.getParent();
        // The row root is the ancestor whose parent is the list view itself.
        if (parent instanceof AbsListView)
            return childView;

        return getListItemRoot((View) parent);
    }

    //
    // METHODES VIRTUELLES
    //
    protected abstract BundleArrayAdapter createBundleArrayAdapter(Context context, final int itemResource, ArrayList<Bundle> items);

    protected Parser createListDataParser(Context context) {
        // With no parser, refreshListData sets an empty list.
        return null;
    }


    /**
     * Interface used to broadcast item selection.
     */
    public interface OnListItemSelectedListener {
        /**
         * An item in the list has been selected.
         */
        void onListItemSelected(BundleListWidget bundleListWidget, Bundle parentItemBundle, int itemIdx);
    }
}
