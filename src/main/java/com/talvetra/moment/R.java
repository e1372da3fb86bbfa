package com.talvetra.moment;

public final class R {

    public static final class styleable {

        public static int AppCompatTheme_windowNoTitle = com.momo.R.styleable.AppCompatTheme_windowNoTitle;
        public static int AppCompatTheme_windowActionBar = com.momo.R.styleable.AppCompatTheme_windowActionBar;
        public static int AppCompatTheme_windowActionBarOverlay = com.momo.R.styleable.AppCompatTheme_windowActionBarOverlay;
        public static int AppCompatTheme_windowActionModeOverlay = com.momo.R.styleable.AppCompatTheme_windowActionModeOverlay;
        public static int AppCompatTheme_windowFixedWidthMajor = com.momo.R.styleable.AppCompatTheme_windowFixedWidthMajor;
        public static int AppCompatTheme_windowFixedWidthMinor = com.momo.R.styleable.AppCompatTheme_windowFixedWidthMinor;
        public static int AppCompatTheme_windowFixedHeightMinor = com.momo.R.styleable.AppCompatTheme_windowFixedHeightMinor;
        public static int AppCompatTheme_windowFixedHeightMajor = com.momo.R.styleable.AppCompatTheme_windowFixedHeightMajor;
        public static int AppCompatTheme_windowMinWidthMajor = com.momo.R.styleable.AppCompatTheme_windowMinWidthMajor;
        public static int AppCompatTheme_windowMinWidthMinor = com.momo.R.styleable.AppCompatTheme_windowMinWidthMinor;
        public static int AppCompatTheme_toolbarStyle = com.momo.R.styleable.AppCompatTheme_toolbarStyle;

        public static int[] ButtonBarLayout = com.momo.R.styleable.ButtonBarLayout;
        public static int ButtonBarLayout_allowStacking = com.momo.R.styleable.ButtonBarLayout_allowStacking;

        public static int[] ColorStateListItem = com.momo.R.styleable.ColorStateListItem;
        public static int ColorStateListItem_android_color = com.momo.R.styleable.ColorStateListItem_android_color;
        public static int ColorStateListItem_android_alpha = com.momo.R.styleable.ColorStateListItem_android_alpha;
        public static int ColorStateListItem_alpha = com.momo.R.styleable.ColorStateListItem_alpha;

        public static int[] CompoundButton = com.momo.R.styleable.CompoundButton;
        public static int CompoundButton_android_button = com.momo.R.styleable.CompoundButton_android_button;
        public static int CompoundButton_buttonTint = com.momo.R.styleable.CompoundButton_buttonTint;
        public static int CompoundButton_buttonTintMode = com.momo.R.styleable.CompoundButton_buttonTintMode;

        public static int[] DrawerArrowToggle = com.momo.R.styleable.DrawerArrowToggle;
        public static int DrawerArrowToggle_color = com.momo.R.styleable.DrawerArrowToggle_color;
        public static int DrawerArrowToggle_spinBars = com.momo.R.styleable.DrawerArrowToggle_spinBars;
        public static int DrawerArrowToggle_gapBetweenBars = com.momo.R.styleable.DrawerArrowToggle_gapBetweenBars;
        public static int DrawerArrowToggle_drawableSize = com.momo.R.styleable.DrawerArrowToggle_drawableSize;
        public static int DrawerArrowToggle_barLength = com.momo.R.styleable.DrawerArrowToggle_barLength;
        public static int DrawerArrowToggle_arrowHeadLength = com.momo.R.styleable.DrawerArrowToggle_arrowHeadLength;
        public static int DrawerArrowToggle_arrowShaftLength = com.momo.R.styleable.DrawerArrowToggle_arrowShaftLength;
        public static int DrawerArrowToggle_thickness = com.momo.R.styleable.DrawerArrowToggle_thickness;

        public static int[] LinearLayoutCompat = com.momo.R.styleable.LinearLayoutCompat;
        public static int LinearLayoutCompat_android_gravity = com.momo.R.styleable.LinearLayoutCompat_android_gravity;
        public static int LinearLayoutCompat_android_orientation = com.momo.R.styleable.LinearLayoutCompat_android_orientation;
        public static int LinearLayoutCompat_android_baselineAligned = com.momo.R.styleable.LinearLayoutCompat_android_baselineAligned;
        public static int LinearLayoutCompat_android_baselineAlignedChildIndex = com.momo.R.styleable.LinearLayoutCompat_android_baselineAlignedChildIndex;
        public static int LinearLayoutCompat_android_weightSum = com.momo.R.styleable.LinearLayoutCompat_android_weightSum;
        public static int LinearLayoutCompat_divider = com.momo.R.styleable.LinearLayoutCompat_divider;
        public static int LinearLayoutCompat_measureWithLargestChild = com.momo.R.styleable.LinearLayoutCompat_measureWithLargestChild;
        public static int LinearLayoutCompat_showDividers = com.momo.R.styleable.LinearLayoutCompat_showDividers;
        public static int LinearLayoutCompat_dividerPadding = com.momo.R.styleable.LinearLayoutCompat_dividerPadding;
        public static int[] LinearLayoutCompat_Layout = com.momo.R.styleable.LinearLayoutCompat_Layout;
        public static int LinearLayoutCompat_Layout_android_layout_gravity = com.momo.R.styleable.LinearLayoutCompat_Layout_android_layout_gravity;
        public static int LinearLayoutCompat_Layout_android_layout_width = com.momo.R.styleable.LinearLayoutCompat_Layout_android_layout_width;
        public static int LinearLayoutCompat_Layout_android_layout_height = com.momo.R.styleable.LinearLayoutCompat_Layout_android_layout_height;
        public static int LinearLayoutCompat_Layout_android_layout_weight = com.momo.R.styleable.LinearLayoutCompat_Layout_android_layout_weight;

        public static int[] ListPopupWindow = com.momo.R.styleable.ListPopupWindow;
        public static int ListPopupWindow_android_dropDownHorizontalOffset = com.momo.R.styleable.ListPopupWindow_android_dropDownHorizontalOffset;
        public static int ListPopupWindow_android_dropDownVerticalOffset = com.momo.R.styleable.ListPopupWindow_android_dropDownVerticalOffset;

        public static int[] MenuGroup = com.momo.R.styleable.MenuGroup;
        public static int MenuGroup_android_enabled = com.momo.R.styleable.MenuGroup_android_enabled;
        public static int MenuGroup_android_visible = com.momo.R.styleable.MenuGroup_android_visible;
        public static int MenuGroup_android_id = com.momo.R.styleable.MenuGroup_android_id;
        public static int MenuGroup_android_menuCategory = com.momo.R.styleable.MenuGroup_android_menuCategory;
        public static int MenuGroup_android_orderInCategory = com.momo.R.styleable.MenuGroup_android_orderInCategory;
        public static int MenuGroup_android_checkableBehavior = com.momo.R.styleable.MenuGroup_android_checkableBehavior;

        public static int[] MenuItem = com.momo.R.styleable.MenuItem;
        public static int MenuItem_android_icon = com.momo.R.styleable.MenuItem_android_icon;
        public static int MenuItem_android_enabled = com.momo.R.styleable.MenuItem_android_enabled;
        public static int MenuItem_android_visible = com.momo.R.styleable.MenuItem_android_visible;
        public static int MenuItem_android_id = com.momo.R.styleable.MenuItem_android_id;
        public static int MenuItem_android_menuCategory = com.momo.R.styleable.MenuItem_android_menuCategory;
        public static int MenuItem_android_orderInCategory = com.momo.R.styleable.MenuItem_android_orderInCategory;
        public static int MenuItem_android_title = com.momo.R.styleable.MenuItem_android_title;
        public static int MenuItem_android_titleCondensed = com.momo.R.styleable.MenuItem_android_titleCondensed;
        public static int MenuItem_android_alphabeticShortcut = com.momo.R.styleable.MenuItem_android_alphabeticShortcut;
        public static int MenuItem_android_numericShortcut = com.momo.R.styleable.MenuItem_android_numericShortcut;
        public static int MenuItem_android_checkable = com.momo.R.styleable.MenuItem_android_checkable;
        public static int MenuItem_android_checked = com.momo.R.styleable.MenuItem_android_checked;
        public static int MenuItem_android_onClick = com.momo.R.styleable.MenuItem_android_onClick;
        public static int MenuItem_showAsAction = com.momo.R.styleable.MenuItem_showAsAction;
        public static int MenuItem_actionLayout = com.momo.R.styleable.MenuItem_actionLayout;
        public static int MenuItem_actionViewClass = com.momo.R.styleable.MenuItem_actionViewClass;
        public static int MenuItem_actionProviderClass = com.momo.R.styleable.MenuItem_actionProviderClass;

        public static int[] MenuView = com.momo.R.styleable.MenuView;
        public static int MenuView_android_itemTextAppearance = com.momo.R.styleable.MenuView_android_itemTextAppearance;
        public static int MenuView_android_horizontalDivider = com.momo.R.styleable.MenuView_android_horizontalDivider;
        public static int MenuView_android_verticalDivider = com.momo.R.styleable.MenuView_android_verticalDivider;
        public static int MenuView_android_headerBackground = com.momo.R.styleable.MenuView_android_headerBackground;
        public static int MenuView_android_itemBackground = com.momo.R.styleable.MenuView_android_itemBackground;
        public static int MenuView_android_itemIconDisabledAlpha = com.momo.R.styleable.MenuView_android_itemIconDisabledAlpha;
        public static int MenuView_preserveIconSpacing = com.momo.R.styleable.MenuView_preserveIconSpacing;
        public static int MenuView_subMenuArrow = com.momo.R.styleable.MenuView_subMenuArrow;
        public static int MenuView_android_windowAnimationStyle = com.momo.R.styleable.MenuView_android_windowAnimationStyle;

        public static int[] PopupWindow = com.momo.R.styleable.PopupWindow;
        public static int PopupWindow_overlapAnchor = com.momo.R.styleable.PopupWindow_overlapAnchor;
        public static int PopupWindow_android_popupBackground = com.momo.R.styleable.PopupWindow_android_popupBackground;
        public static int PopupWindow_android_popupAnimationStyle = com.momo.R.styleable.PopupWindow_android_popupAnimationStyle;

        public static int[] PopupWindowBackgroundState = com.momo.R.styleable.PopupWindowBackgroundState;
        public static int PopupWindowBackgroundState_state_above_anchor = com.momo.R.styleable.PopupWindowBackgroundState_state_above_anchor;

        public static int[] RecycleListView = com.momo.R.styleable.RecycleListView;
        public static int RecycleListView_paddingBottomNoButtons = com.momo.R.styleable.RecycleListView_paddingBottomNoButtons;
        public static int RecycleListView_paddingTopNoTitle = com.momo.R.styleable.RecycleListView_paddingTopNoTitle;

        public static int[] SearchView = com.momo.R.styleable.SearchView;
        public static int SearchView_android_focusable = com.momo.R.styleable.SearchView_android_focusable;
        public static int SearchView_android_maxWidth = com.momo.R.styleable.SearchView_android_maxWidth;
        public static int SearchView_android_inputType = com.momo.R.styleable.SearchView_android_inputType;
        public static int SearchView_android_imeOptions = com.momo.R.styleable.SearchView_android_imeOptions;
        public static int SearchView_layout = com.momo.R.styleable.SearchView_layout;
        public static int SearchView_iconifiedByDefault = com.momo.R.styleable.SearchView_iconifiedByDefault;
        public static int SearchView_queryHint = com.momo.R.styleable.SearchView_queryHint;
        public static int SearchView_defaultQueryHint = com.momo.R.styleable.SearchView_defaultQueryHint;
        public static int SearchView_closeIcon = com.momo.R.styleable.SearchView_closeIcon;
        public static int SearchView_goIcon = com.momo.R.styleable.SearchView_goIcon;
        public static int SearchView_searchIcon = com.momo.R.styleable.SearchView_searchIcon;
        public static int SearchView_searchHintIcon = com.momo.R.styleable.SearchView_searchHintIcon;
        public static int SearchView_voiceIcon = com.momo.R.styleable.SearchView_voiceIcon;
        public static int SearchView_commitIcon = com.momo.R.styleable.SearchView_commitIcon;
        public static int SearchView_suggestionRowLayout = com.momo.R.styleable.SearchView_suggestionRowLayout;
        public static int SearchView_queryBackground = com.momo.R.styleable.SearchView_queryBackground;
        public static int SearchView_submitBackground = com.momo.R.styleable.SearchView_submitBackground;

        public static int[] Spinner = com.momo.R.styleable.Spinner;
        public static int Spinner_android_entries = com.momo.R.styleable.Spinner_android_entries;
        public static int Spinner_android_popupBackground = com.momo.R.styleable.Spinner_android_popupBackground;
        public static int Spinner_android_prompt = com.momo.R.styleable.Spinner_android_prompt;
        public static int Spinner_android_dropDownWidth = com.momo.R.styleable.Spinner_android_dropDownWidth;
        public static int Spinner_popupTheme = com.momo.R.styleable.Spinner_popupTheme;

        public static int[] SwitchCompat = com.momo.R.styleable.SwitchCompat;
        public static int SwitchCompat_android_thumb = com.momo.R.styleable.SwitchCompat_android_thumb;
        public static int SwitchCompat_android_textOn = com.momo.R.styleable.SwitchCompat_android_textOn;
        public static int SwitchCompat_android_textOff = com.momo.R.styleable.SwitchCompat_android_textOff;
        public static int SwitchCompat_track = com.momo.R.styleable.SwitchCompat_track;
        public static int SwitchCompat_thumbTextPadding = com.momo.R.styleable.SwitchCompat_thumbTextPadding;
        public static int SwitchCompat_switchTextAppearance = com.momo.R.styleable.SwitchCompat_switchTextAppearance;
        public static int SwitchCompat_switchMinWidth = com.momo.R.styleable.SwitchCompat_switchMinWidth;
        public static int SwitchCompat_switchPadding = com.momo.R.styleable.SwitchCompat_switchPadding;
        public static int SwitchCompat_splitTrack = com.momo.R.styleable.SwitchCompat_splitTrack;
        public static int SwitchCompat_showText = com.momo.R.styleable.SwitchCompat_showText;
        public static int SwitchCompat_thumbTint = com.momo.R.styleable.SwitchCompat_thumbTint;
        public static int SwitchCompat_thumbTintMode = com.momo.R.styleable.SwitchCompat_thumbTintMode;
        public static int SwitchCompat_trackTint = com.momo.R.styleable.SwitchCompat_trackTint;
        public static int SwitchCompat_trackTintMode = com.momo.R.styleable.SwitchCompat_trackTintMode;

        public static int[] TextAppearance = com.momo.R.styleable.TextAppearance;
        public static int TextAppearance_android_textSize = com.momo.R.styleable.TextAppearance_android_textSize;
        public static int TextAppearance_android_typeface = com.momo.R.styleable.TextAppearance_android_typeface;
        public static int TextAppearance_android_textStyle = com.momo.R.styleable.TextAppearance_android_textStyle;
        public static int TextAppearance_android_textColor = com.momo.R.styleable.TextAppearance_android_textColor;
        public static int TextAppearance_android_textColorHint = com.momo.R.styleable.TextAppearance_android_textColorHint;
        public static int TextAppearance_android_shadowColor = com.momo.R.styleable.TextAppearance_android_shadowColor;
        public static int TextAppearance_android_shadowDx = com.momo.R.styleable.TextAppearance_android_shadowDx;
        public static int TextAppearance_android_shadowDy = com.momo.R.styleable.TextAppearance_android_shadowDy;
        public static int TextAppearance_android_shadowRadius = com.momo.R.styleable.TextAppearance_android_shadowRadius;
        public static int TextAppearance_textAllCaps = com.momo.R.styleable.TextAppearance_textAllCaps;

        public static int[] Toolbar = com.momo.R.styleable.Toolbar;
        public static int Toolbar_android_gravity = com.momo.R.styleable.Toolbar_android_gravity;
        public static int Toolbar_android_minHeight = com.momo.R.styleable.Toolbar_android_minHeight;
        public static int Toolbar_title = com.momo.R.styleable.Toolbar_title;
        public static int Toolbar_subtitle = com.momo.R.styleable.Toolbar_subtitle;
        public static int Toolbar_logo = com.momo.R.styleable.Toolbar_logo;
        public static int Toolbar_contentInsetStart = com.momo.R.styleable.Toolbar_contentInsetStart;
        public static int Toolbar_contentInsetEnd = com.momo.R.styleable.Toolbar_contentInsetEnd;
        public static int Toolbar_contentInsetLeft = com.momo.R.styleable.Toolbar_contentInsetLeft;
        public static int Toolbar_contentInsetRight = com.momo.R.styleable.Toolbar_contentInsetRight;
        public static int Toolbar_contentInsetStartWithNavigation = com.momo.R.styleable.Toolbar_contentInsetStartWithNavigation;
        public static int Toolbar_contentInsetEndWithActions = com.momo.R.styleable.Toolbar_contentInsetEndWithActions;
        public static int Toolbar_popupTheme = com.momo.R.styleable.Toolbar_popupTheme;
        public static int Toolbar_titleTextAppearance = com.momo.R.styleable.Toolbar_titleTextAppearance;
        public static int Toolbar_subtitleTextAppearance = com.momo.R.styleable.Toolbar_subtitleTextAppearance;
        public static int Toolbar_titleMargin = com.momo.R.styleable.Toolbar_titleMargin;
        public static int Toolbar_titleMarginStart = com.momo.R.styleable.Toolbar_titleMarginStart;
        public static int Toolbar_titleMarginEnd = com.momo.R.styleable.Toolbar_titleMarginEnd;
        public static int Toolbar_titleMarginTop = com.momo.R.styleable.Toolbar_titleMarginTop;
        public static int Toolbar_titleMarginBottom = com.momo.R.styleable.Toolbar_titleMarginBottom;
        public static int Toolbar_titleMargins = com.momo.R.styleable.Toolbar_titleMargins;
        public static int Toolbar_maxButtonHeight = com.momo.R.styleable.Toolbar_maxButtonHeight;
        public static int Toolbar_buttonGravity = com.momo.R.styleable.Toolbar_buttonGravity;
        public static int Toolbar_collapseIcon = com.momo.R.styleable.Toolbar_collapseIcon;
        public static int Toolbar_collapseContentDescription = com.momo.R.styleable.Toolbar_collapseContentDescription;
        public static int Toolbar_navigationIcon = com.momo.R.styleable.Toolbar_navigationIcon;
        public static int Toolbar_navigationContentDescription = com.momo.R.styleable.Toolbar_navigationContentDescription;
        public static int Toolbar_logoDescription = com.momo.R.styleable.Toolbar_logoDescription;
        public static int Toolbar_titleTextColor = com.momo.R.styleable.Toolbar_titleTextColor;
        public static int Toolbar_subtitleTextColor = com.momo.R.styleable.Toolbar_subtitleTextColor;

        public static int[] View = com.momo.R.styleable.View;
        public static int View_android_theme = com.momo.R.styleable.View_android_theme;
        public static int View_android_focusable = com.momo.R.styleable.View_android_focusable;
        public static int View_paddingStart = com.momo.R.styleable.View_paddingStart;
        public static int View_paddingEnd = com.momo.R.styleable.View_paddingEnd;
        public static int View_theme = com.momo.R.styleable.View_theme;

        public static int[] ViewBackgroundHelper = com.momo.R.styleable.ViewBackgroundHelper;
        public static int ViewBackgroundHelper_android_background = com.momo.R.styleable.ViewBackgroundHelper_android_background;
        public static int ViewBackgroundHelper_backgroundTint = com.momo.R.styleable.ViewBackgroundHelper_backgroundTint;
        public static int ViewBackgroundHelper_backgroundTintMode = com.momo.R.styleable.ViewBackgroundHelper_backgroundTintMode;

        public static int[] ViewStubCompat = com.momo.R.styleable.ViewStubCompat;
        public static int ViewStubCompat_android_id = com.momo.R.styleable.ViewStubCompat_android_id;
        public static int ViewStubCompat_android_layout = com.momo.R.styleable.ViewStubCompat_android_layout;
        public static int ViewStubCompat_android_inflatedId = com.momo.R.styleable.ViewStubCompat_android_inflatedId;

    }
}
