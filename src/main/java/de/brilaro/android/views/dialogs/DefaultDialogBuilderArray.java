/*
 * Builds a list dialog. Title, anchor and context go to a DefaultDialogBuilderContent, and a
 * scroll list over the supplied items becomes its content. onCreate must run first, because
 * getContext and each title and anchor setter go through the content builder it creates;
 * setContent must be called before create. create returns an anonymous DialogArray whose
 * initializer builds the list, wires the click and dismiss listeners and wraps the resulting
 * content dialog; show, dismiss and setOnDismissListener forward to that wrapped dialog.
 */
package de.brilaro.android.views.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogArray;
import de.brilaro.android.core.ui.dialogs.DialogBuilder;
import de.brilaro.android.core.ui.dialogs.DialogBuilderArray;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.LocToAnchor;
import de.brilaro.android.core.ui.dialogs.androidstandard.AbsDefaultBuilder;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderContent;
import de.brilaro.android.core.ui.model.AdapterArray;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.List;

/**
 * Standard implementation
 */
public class DefaultDialogBuilderArray<Type> extends AbsDefaultBuilder implements
    DialogBuilderArray, ContextContainer {

  /**
   * Null until onCreate; any setter or getContext called earlier fails on it.
   */
  private DefaultDialogBuilderContent mBuilderContent;
  private List<Type> mContent;
  private DialogBuilderArray.ListenerOnItemClicked<Type> mListenerOnItemClicked;

  @Override
  public void onCreate(Context context) {
    mBuilderContent = new DefaultDialogBuilderContent();
    mBuilderContent.onCreate(context);
  }

  @Override
  public Context getContext() {
    return mBuilderContent.getContext();
  }

  @Override
  public DialogBuilderArray setTitle(TextRes title) {
    mBuilderContent.setTitle(title);
    return this;
  }

  @Override
  public DialogBuilderArray setTitle(CharSequence title) {
    mBuilderContent.setTitle(title);
    return this;
  }

  @Override
  public DialogBuilderArray setTitle(int idTitle) {
    mBuilderContent.setTitle(idTitle);
    return this;
  }

  @Override
  public DialogBuilderArray setContent(List content) {
    // The list is stored by reference and later given to the adapter.
    mContent = content;
    return this;
  }

  @Override
  public DialogBuilderArray setAnchor(View anchor) {
    mBuilderContent.setAnchor(anchor);
    return this;
  }

  @Override
  public DialogBuilderArray setAnchor(View anchor, LocToAnchor loc) {
    mBuilderContent.setAnchor(anchor, loc);
    return this;
  }

  @Override
  public DialogBuilderArray setListenerOnItemClicked(
      DialogBuilderArray.ListenerOnItemClicked listener) {
    mListenerOnItemClicked = listener;
    return this;
  }

  @Override
  public DialogBuilder setCancelable(boolean cancelable) {
    // Cancelability cannot be set on this builder; the call always throws.
    throw new NotYetImplementedException();
  }

  @Override
  public DialogArray create() {
    return new DialogArray() {

      // The wrapped content dialog, assigned once in the initializer below.
      DialogContent dialog;

      {
        // The initializer runs inside create(), so missing content fails at create time, not at
        // show.
        if (mContent == null) {
          throw new NullPointerException("Please add content, before creating the dialog!");
        }
        MVW_ScrollListVert list = new MVW_ScrollListVert(mBuilderContent.getContext());
        list.setChildrenClickable(true);
        list.setGravity(Gravity.TOP | Gravity.LEFT | Gravity.RIGHT | Gravity.BOTTOM);
        final AdapterArray<Type> adapter =
            new AdapterArray<Type>(mBuilderContent.getContext(), mContent);
        // Separators between entries are switched on for this dialog's list.
        adapter.setEnabledSeparator(true);
        if (mListenerOnItemClicked != null) {
          // A separate reference is needed because inside the listener class below `this` is the
          // listener, not the DialogArray.
          final DialogArray o = this;
          list.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener() {
            @Override
            public void onClicked(int aItemPos) {
              // The id passed is getItemId cast down to int, followed by the item at the clicked
              // position.
              mListenerOnItemClicked.onItemClicked(o, (int) adapter.getItemId(aItemPos),
                  adapter.getItem(aItemPos));
              dismiss(); // dismiss only after the listener has been notified
            }
          });
        }
        list.setAdapter(adapter);
        // The list must be set as content before create() so the created dialog contains it.
        mBuilderContent.setContent(list);
        dialog = mBuilderContent.create();

        // The builder's dismiss listener is read only here, so one set on the builder after
        // create() is not used by this dialog.
        if (mListenerOnDismiss != null) {
          final DialogArray o = this;
          dialog.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogContent>() {
            @Override
            public void onDismiss(DialogContent object) {
              mListenerOnDismiss.onDismiss(o);
            }
          });
        }
      }

      @Override
      public DialogArray show() {
        dialog.show();
        return this;
      }

      @Override
      public DialogArray dismiss() {
        dialog.dismiss();
        return this;
      }

      @Override
      public void setOnDismissListener(final Dialog.ListenerOnDismiss<DialogArray> listener) {
        // Wraps the given listener so it receives this DialogArray instead of the inner
        // DialogContent.
        final DialogArray o = this;
        dialog.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogContent>() {
          @Override
          public void onDismiss(DialogContent object) {
            listener.onDismiss(o);
          }
        });
      }

    };
  }
}
