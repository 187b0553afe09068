/*
 * Connects this module's sixteen layouts to their data binding classes, and binding variable ids
 * to variable names. LAYOUT_ID_MAP turns a layout resource id into a local code from 1 to 16.
 * getDataBinder switches on that code, checks the root view's tag against the expected
 * "layout/<name>_0" string, and builds the matching binding. getLayoutId runs the other way, from
 * such a tag back to the resource id, through LayoutTagMap. Both nested maps are filled in static
 * initializers when their class is first used, and are only read after that.
 */
package app.ui.databinding;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.card.databinding.CardActionsBindingImpl;
import app.card.databinding.CardActionsElevatedBindingImpl;
import app.card.databinding.CardKvBindingImpl;
import app.card.databinding.CardTileBindingImpl;
import app.card.databinding.TimerProgressBindingImpl;
import app.card.databinding.DetailViewBindingImpl;
import app.card.databinding.LinkTilesBindingImpl;
import app.card.databinding.ComponentLongCardBindingImpl;
import app.card.databinding.LongCardHeaderBindingImpl;
import app.card.databinding.LongCardMetadataBindingImpl;
import app.card.databinding.SectionHeaderBindingImpl;
import app.card.databinding.CardLabelsBindingImpl;
import app.card.databinding.ShortCardBindingImpl;
import app.card.databinding.ShortCardFooterBindingImpl;
import app.card.databinding.ShortCardHeaderBindingImpl;
import app.card.databinding.TestCardActionsBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// 本类只处理本模块中对应的 layout 文件
public class AppDataBinderMapper extends DataBinderMapper {
  /**
   * Codes start at 1 and not 0 because SparseIntArray.get returns 0 for a missing key, and
   * getDataBinder reads 0 as "not a layout of this module".
   */
  private static final int LAYOUT_CARD_ACTIONS = 1;
  private static final int LAYOUT_CARD_ACTIONS_ELEVATED = 2;
  private static final int LAYOUT_CARD_KV = 3;
  private static final int LAYOUT_CARD_LABELS = 4;
  private static final int LAYOUT_CARD_TILE = 5;
  private static final int LAYOUT_COMPONENT_LONG_CARD = 6;
  private static final int LAYOUT_COMPONENT_SHORT_CARD = 7;
  private static final int LAYOUT_COMPONENT_TIMER_PROGRESS = 8;
  private static final int LAYOUT_DETAIL_VIEW = 9;
  private static final int LAYOUT_LINK_TILES = 10;
  private static final int LAYOUT_LONG_CARD_HEADER = 11;
  private static final int LAYOUT_LONG_CARD_METADATA = 12;
  private static final int LAYOUT_SECTION_HEADER_VIEW = 13;
  private static final int LAYOUT_SHORT_CARD_FOOTER = 14;
  private static final int LAYOUT_SHORT_CARD_HEADER = 15;
  private static final int LAYOUT_TEST_CARD_ACTIONS = 16;

  /**
   * Keys are R.layout resource ids and values are the local codes above, one entry per constant.
   * The table is filled once when the class initializes and is only read after that.
   */
  private static final SparseIntArray LAYOUT_ID_MAP = new SparseIntArray(16);

  static {
    // A layout needs an entry here, a case in getDataBinder and a matching tag in LayoutTagMap.
    // Without the entry here, getDataBinder returns null for that layout even if the other two are
    // in place.
    LAYOUT_ID_MAP.put(R.layout.card_actions, LAYOUT_CARD_ACTIONS);
    LAYOUT_ID_MAP.put(R.layout.card_actions_elevated, LAYOUT_CARD_ACTIONS_ELEVATED);
    LAYOUT_ID_MAP.put(R.layout.card_kv, LAYOUT_CARD_KV);
    LAYOUT_ID_MAP.put(R.layout.card_labels, LAYOUT_CARD_LABELS);
    LAYOUT_ID_MAP.put(R.layout.card_tile, LAYOUT_CARD_TILE);
    LAYOUT_ID_MAP.put(R.layout.component_long_card, LAYOUT_COMPONENT_LONG_CARD);
    LAYOUT_ID_MAP.put(R.layout.component_short_card, LAYOUT_COMPONENT_SHORT_CARD);
    LAYOUT_ID_MAP.put(R.layout.component_timer_progress, LAYOUT_COMPONENT_TIMER_PROGRESS);
    LAYOUT_ID_MAP.put(R.layout.detail_view, LAYOUT_DETAIL_VIEW);
    LAYOUT_ID_MAP.put(R.layout.link_tiles, LAYOUT_LINK_TILES);
    LAYOUT_ID_MAP.put(R.layout.long_card_header, LAYOUT_LONG_CARD_HEADER);
    LAYOUT_ID_MAP.put(R.layout.long_card_metadata, LAYOUT_LONG_CARD_METADATA);
    LAYOUT_ID_MAP.put(R.layout.section_header_view, LAYOUT_SECTION_HEADER_VIEW);
    LAYOUT_ID_MAP.put(R.layout.short_card_footer, LAYOUT_SHORT_CARD_FOOTER);
    LAYOUT_ID_MAP.put(R.layout.short_card_header, LAYOUT_SHORT_CARD_HEADER);
    LAYOUT_ID_MAP.put(R.layout.test_card_actions, LAYOUT_TEST_CARD_ACTIONS);
  }

  /**
   * Returns a one-element list holding the mapper of the base adapters library, the only other
   * mapper this class names.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  // 返回 BR 中变量 id 对应的变量名
  @Override
  public String convertBrIdToString(int brId) {
    // SparseArray.get returns null for any id not put into brNames, for example 13 or a negative
    // id.
    return BindingNameMap.brNames.get(brId);
  }

  // 返回 view 对应的 数据绑定实例
  // 参数如下：
  // 1. databinding component；
  // 2. view 需要绑定数据的 view；
  // 3. 布局文件id；
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: a layout id from another module is not in the map, so get returns 0, the if is
    // skipped and the method returns null without reading the tag.
    int localizedLayoutId = LAYOUT_ID_MAP.get(layoutId);
    if (localizedLayoutId > 0) {
      // The tag is required before the switch, so a known layout whose root view has no tag fails
      // here with a RuntimeException and not in any case.
      Object tag = view.getTag();
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case calls equals on the string literal, so a tag that is not a String, or is a
      // String for another layout, never matches and ends in IllegalArgumentException with the
      // received tag in its message.
      switch (localizedLayoutId) {
        case  LAYOUT_CARD_ACTIONS: {
          if ("layout/card_actions_0".equals(tag)) {
            return new CardActionsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for card_actions is invalid. Received: " + tag);
        }
        case  LAYOUT_CARD_ACTIONS_ELEVATED: {
          if ("layout/card_actions_elevated_0".equals(tag)) {
            return new CardActionsElevatedBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for card_actions_elevated is invalid. Received: " + tag);
        }
        case  LAYOUT_CARD_KV: {
          if ("layout/card_kv_0".equals(tag)) {
            return new CardKvBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for card_kv is invalid. Received: " + tag);
        }
        case  LAYOUT_CARD_LABELS: {
          if ("layout/card_labels_0".equals(tag)) {
            return new CardLabelsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for card_labels is invalid. Received: " + tag);
        }
        case  LAYOUT_CARD_TILE: {
          if ("layout/card_tile_0".equals(tag)) {
            return new CardTileBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for card_tile is invalid. Received: " + tag);
        }
        case  LAYOUT_COMPONENT_LONG_CARD: {
          if ("layout/component_long_card_0".equals(tag)) {
            return new ComponentLongCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for component_long_card is invalid. Received: " + tag);
        }
        // The class built here is named ShortCardBindingImpl, not after the layout, so renaming
        // either one means editing this case by hand.
        case  LAYOUT_COMPONENT_SHORT_CARD: {
          if ("layout/component_short_card_0".equals(tag)) {
            return new ShortCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for component_short_card is invalid. Received: " + tag);
        }
        case  LAYOUT_COMPONENT_TIMER_PROGRESS: {
          if ("layout/component_timer_progress_0".equals(tag)) {
            return new TimerProgressBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for component_timer_progress is invalid. Received: " + tag);
        }
        case  LAYOUT_DETAIL_VIEW: {
          if ("layout/detail_view_0".equals(tag)) {
            return new DetailViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for detail_view is invalid. Received: " + tag);
        }
        case  LAYOUT_LINK_TILES: {
          if ("layout/link_tiles_0".equals(tag)) {
            return new LinkTilesBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for link_tiles is invalid. Received: " + tag);
        }
        case  LAYOUT_LONG_CARD_HEADER: {
          if ("layout/long_card_header_0".equals(tag)) {
            return new LongCardHeaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for long_card_header is invalid. Received: " + tag);
        }
        case  LAYOUT_LONG_CARD_METADATA: {
          if ("layout/long_card_metadata_0".equals(tag)) {
            return new LongCardMetadataBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for long_card_metadata is invalid. Received: " + tag);
        }
        case  LAYOUT_SECTION_HEADER_VIEW: {
          if ("layout/section_header_view_0".equals(tag)) {
            return new SectionHeaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for section_header_view is invalid. Received: " + tag);
        }
        case  LAYOUT_SHORT_CARD_FOOTER: {
          if ("layout/short_card_footer_0".equals(tag)) {
            return new ShortCardFooterBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for short_card_footer is invalid. Received: " + tag);
        }
        case  LAYOUT_SHORT_CARD_HEADER: {
          if ("layout/short_card_header_0".equals(tag)) {
            return new ShortCardHeaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for short_card_header is invalid. Received: " + tag);
        }
        case  LAYOUT_TEST_CARD_ACTIONS: {
          if ("layout/test_card_actions_0".equals(tag)) {
            return new TestCardActionsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for test_card_actions is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids that are not in LAYOUT_ID_MAP, because every code stored in the
    // map has a case above and every case either returns or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup, so views[0] below is always an element
    // that exists.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = LAYOUT_ID_MAP.get(layoutId);
    if (localizedLayoutId > 0) {
      // Only views[0] is checked. A known layout whose first view has no tag throws, and every
      // other path through this method returns null.
      if (views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  // 返回布局 tag 对应的布局资源 id，未知的 tag 返回 0
  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0, the same value as an unknown tag, so callers can treat 0 as "no
    // layout".
    if (tag == null) {
      return 0;
    }
    // The keys use the same "layout/<name>_0" form that getDataBinder compares against. An unboxed
    // null would throw, so a missing key is turned into 0 first.
    Integer code = LayoutTagMap.layoutIds.get(tag);
    return code != null ? code.intValue() : 0;
  }

  // BR 中变量 id 与变量名的对应关系
  private static class BindingNameMap {
    /**
     * Index 0 is "_all". "viewmodel" and "viewModel" are different names at ids 3 and 5, because
     * ids map to exact strings.
     */
    static final SparseArray<String> brNames;

    static {
      brNames = new SparseArray<>(14);
      brNames.put(0, "_all");
      brNames.put(1, "timeElapsed");
      brNames.put(2, "timerRunning");
      brNames.put(3, "viewmodel");
      brNames.put(4, "labelType");
      brNames.put(5, "viewModel");
      brNames.put(6, "model");
      brNames.put(7, "timerRemaining");
      brNames.put(8, "timerElapsed");
      brNames.put(9, "label");
      brNames.put(10, "labelIcon");
      brNames.put(11, "detailviewmodel");
      brNames.put(12, "sectionviewmodel");
    }

  }

  // 将 layoutName 和 layoutId 绑定。
  private static class LayoutTagMap {
    /**
     * The inverse of the tag checks in getDataBinder. It has one entry per local layout code, and
     * each key's resource id is the same one registered in LAYOUT_ID_MAP.
     */
    static final HashMap<String, Integer> layoutIds = new HashMap<String, Integer>(16);

    static {
      // Changing a tag here means changing the same literal in the matching getDataBinder case.
      // Otherwise getLayoutId and getDataBinder disagree about which tag belongs to the layout.
      layoutIds.put("layout/card_actions_0", R.layout.card_actions);
      layoutIds.put("layout/card_actions_elevated_0", R.layout.card_actions_elevated);
      layoutIds.put("layout/card_kv_0", R.layout.card_kv);
      layoutIds.put("layout/card_labels_0", R.layout.card_labels);
      layoutIds.put("layout/card_tile_0", R.layout.card_tile);
      layoutIds.put("layout/component_long_card_0", R.layout.component_long_card);
      layoutIds.put("layout/component_short_card_0", R.layout.component_short_card);
      layoutIds.put("layout/component_timer_progress_0", R.layout.component_timer_progress);
      layoutIds.put("layout/detail_view_0", R.layout.detail_view);
      layoutIds.put("layout/link_tiles_0", R.layout.link_tiles);
      layoutIds.put("layout/long_card_header_0", R.layout.long_card_header);
      layoutIds.put("layout/long_card_metadata_0", R.layout.long_card_metadata);
      layoutIds.put("layout/section_header_view_0", R.layout.section_header_view);
      layoutIds.put("layout/short_card_footer_0", R.layout.short_card_footer);
      layoutIds.put("layout/short_card_header_0", R.layout.short_card_header);
      layoutIds.put("layout/test_card_actions_0", R.layout.test_card_actions);
    }
  }
}
