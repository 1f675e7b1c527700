/*
 * Builds and drives the stack of drawing toolbars: a main toolbar stays at the base, and draw,
 * markup, color, view-mode, edit and pencil toolbars open above it. Button listeners keep the
 * buttons' selected state in step with what is on screen, then pass the chosen tool, color, view
 * mode or command to the DrawingActivity. That activity is also read back, through updateButtons,
 * to enable or disable buttons by edit permission, undo/redo and share availability. The
 * `_stickyToolbar` field is shared by many listeners: once the pencil toolbar is registered there,
 * it is toggled along with other sub-toolbars until Done or another tool clears it.
 */
package com.evrinex.autocadws.platform.app.drawing.toolbar;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.app.drawing.DrawingActivity;
import com.evrinex.autocadws.platform.app.drawing.tools.Tools;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;

/**
 * Stack of inflated toolbar layouts, with the main toolbar pushed first in the constructor so
 * every other toolbar is shown relative to it.
 */
public class ToolbarView extends ViewStack {
	/**
	 * Short duration used by every first-time hint shown through showToast.
	 */
	private static final int HINT_TOAST_DURATION = Toast.LENGTH_SHORT;

	/**
	 * One flag per hint toast; each is set after its hint is first shown and is not reset in this
	 * class, so a hint appears at most once for each ToolbarView instance.
	 */
	private boolean _drawToastDisplayed;
	private boolean _markupToastDisplayed;
	private boolean _colorToastDisplayed;
	private boolean _editToastDisplayed;
	private boolean _viewModeToastDisplayed;
	private boolean _layoutToastDisplayed;
	
	/**
	 * Activity that receives every tool, color and command choice, and is queried for the state
	 * that enables buttons.
	 */
	private DrawingActivity _drawingActivity;
	private View _mainToolbar;
	/**
	 * Toolbar that follows other toolbar toggles; only the pencil button sets it, and it is null
	 * until then and again after clearStickyToolbar.
	 */
	private View _stickyToolbar;

	/**
	 * Sub-toolbars inflated once in the constructor; listeners and the toggle helpers look up
	 * their buttons by id on these views.
	 */
	private View _drawToolbar;
	private View _markupToolbar;
	private View _colorToolbar;
	private View _viewModeToolbar;
	private View _editToolbar;
	private View _pencilToolbar;

	/**
	 * Kept as fields because updateUndoRedoButtons enables and disables them on every update.
	 */
	private ImageButton _undoButton;
	private ImageButton _redoButton;

	public ToolbarView(DrawingActivity context) {
		super(context);
		_drawingActivity = context;
		// Inflated without a parent; each layout is attached only when the stack pushes or toggles
		// it.
		_mainToolbar = context.getLayoutInflater().inflate(R.layout.toolbar_main, null);
		_drawToolbar = context.getLayoutInflater().inflate(R.layout.toolbar_draw, null);
		_markupToolbar = context.getLayoutInflater().inflate(R.layout.toolbar_markup, null);
		_colorToolbar = context.getLayoutInflater().inflate(R.layout.toolbar_colors, null);
		_viewModeToolbar = context.getLayoutInflater().inflate(R.layout.toolbar_viewmode, null);
		_editToolbar = context.getLayoutInflater().inflate(R.layout.toolbar_edit, null);
		_pencilToolbar = context.getLayoutInflater().inflate(R.layout.toolbar_pencil, null);

		_undoButton = (ImageButton) _mainToolbar.findViewById(R.id.mainUndoButton);
		_redoButton = (ImageButton) _mainToolbar.findViewById(R.id.mainRedoButton);
		
		// Runs after all seven layouts are inflated, because each setup method looks up buttons on
		// its own toolbar view.
		setupMainListeners();
		setupDrawListeners();
		setupMarkupListeners();
		setupColorListeners();
		setupViewModeListeners();
		setupEditListeners();
		setupPencilListeners();
		
		// Marks red as selected at start-up; this only changes button state and does not call the
		// activity's setToolColor.
		toggleColorButton(R.id.colorRedButton,true);
		
		// The main toolbar becomes the base view that collapseViews and toggleView calls in this
		// class use as their anchor.
		pushView(_mainToolbar, true);
	}

	/**
	 * Collapses everything above the main toolbar, with or without animation.
	 */
	public void collapseSubToolbars(boolean animate) {
		collapseViews(_mainToolbar, animate);
	}

	private void setupMainListeners() {
		// Draw button
		_mainToolbar.findViewById(R.id.mainDrawButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is selected before the toggle and then set again to toggleView's
				// result, so the main button's selection matches whether the draw toolbar ended up
				// visible. For example, a second tap while the draw toolbar is open returns false,
				// and the button is left unselected.
				toggleMainButton(R.id.mainDrawButton, true);
				boolean isVisible = toggleView(_drawToolbar, _mainToolbar, true);
				// When the sub-toolbar was just toggled away and a pencil sticky toolbar is
				// registered, it is toggled as well, with no anchor view.
				if (!isVisible && (_stickyToolbar != null)) {
					toggleView(_stickyToolbar,null,true);
				}
				toggleMainButton(R.id.mainDrawButton, isVisible);
				//display tooltip first time only
				if (!_drawToastDisplayed) {
					showToast(AndroidPlatformServices.localize("drawTools"));
					_drawToastDisplayed = true;
				}
			}
		});

		// Markup button
		_mainToolbar.findViewById(R.id.mainMarkupButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMainButton(R.id.mainMarkupButton,true);
				boolean isVisible = toggleView(_markupToolbar, _mainToolbar, true);
				if (!isVisible && (_stickyToolbar != null)) {
					toggleView(_stickyToolbar,null,true);
				}
				toggleMainButton(R.id.mainMarkupButton,isVisible);
				//display tooltip first time only
				if (!_markupToastDisplayed) {
					showToast(AndroidPlatformServices.localize("markupTools"));
					_markupToastDisplayed = true;
				}
			}
		});

		// View Mode button
		_mainToolbar.findViewById(R.id.mainViewModeButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMainButton(R.id.mainViewModeButton,true);
				boolean isVisible = toggleView(_viewModeToolbar, _mainToolbar, true);
				if (!isVisible && (_stickyToolbar != null)) {
					toggleView(_stickyToolbar,null,true);
				}
				toggleMainButton(R.id.mainViewModeButton, isVisible);
				//display tooltip first time only
				if (!_viewModeToastDisplayed){
					showToast(AndroidPlatformServices.localize("setViewMode"));
					_viewModeToastDisplayed = true;
				}
			}
		});

		// Layout button
		_mainToolbar.findViewById(R.id.mainLayoutButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Layout selection closes all sub-toolbars before handing over to the activity.
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar, true);
				//display tooltip first time only
				if (!_layoutToastDisplayed) {
					showToast(AndroidPlatformServices.localize("selectLayout"));
					_layoutToastDisplayed = true;
				}				
				_drawingActivity.selectLayoutClicked();
			}
		});

		// Undo button
		_undoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				clearStickyToolbar();
				// The edit toolbar is left open while it is on top, so undoing does not drop the
				// edit tools for the current selection.
				if (getTopView() != _editToolbar)
					collapseViews(_mainToolbar, true);
				// Removing and re-adding the main toolbar makes it the stack's last child again.
				removeView(_mainToolbar);
				addView(_mainToolbar);
				
				// The toolbar state is reset before the activity performs the undo.
				_drawingActivity.undoClicked();
			}
		});

		// Redo button
		_redoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				clearStickyToolbar();
				if (getTopView() != _editToolbar)
					collapseViews(_mainToolbar, true);
				removeView(_mainToolbar);
				addView(_mainToolbar);

				_drawingActivity.redoClicked();
			}
		});

		// Select Button
		_mainToolbar.findViewById(R.id.mainSelectButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar, true);

				// The select button's own selected state is the multiselect switch.
				// toggleOffAllMainButtons does not touch this button, so the state survives
				// presses on other main buttons, and multiSelectEnabled reads it back.
				boolean isSelected = v.isSelected();

				if (isSelected) {
					v.setSelected(false);
					_drawingActivity.setCanMultiselect(false);
				} else {
					v.setSelected(true);
					_drawingActivity.setCanMultiselect(true);
				}
			}
		});

		// Color Button
		_mainToolbar.findViewById(R.id.mainColorButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMainButton(R.id.mainColorButton,true);
				boolean isVisible = toggleView(_colorToolbar, _mainToolbar, true);
				if (!isVisible && (_stickyToolbar != null)) {
					toggleView(_stickyToolbar,null,true);
				}
				toggleMainButton(R.id.mainColorButton, isVisible);
				//display tooltip first time only
				if (!_colorToastDisplayed) {
					showToast(AndroidPlatformServices.localize("selectColor"));
					_colorToastDisplayed = true;
				}
			}
		});

		// Share Button
		_mainToolbar.findViewById(R.id.mainShareButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Share closes the sub-toolbars first; whether the button is enabled is decided in
				// toggleShareButton.
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar, true);
				_drawingActivity.shareClicked();
			}
		});
	}

	/**
	 * Returns true for every trackball event, so this stack consumes them and they are not
	 * dispatched to the toolbar buttons.
	 */
	@Override
	public boolean dispatchTrackballEvent(MotionEvent evt)
	{
		return true;
	}

	/**
	 * Clears all main buttons first, so at most one of the eight listed in toggleOffAllMainButtons
	 * is selected after the call.
	 */
	private void toggleMainButton(int id, boolean flag) {
		toggleOffAllMainButtons();
		_mainToolbar.findViewById(id).setSelected(flag);
	}

	/**
	 * Covers every main button except the select button, whose selection is the multiselect state.
	 */
	public void toggleOffAllMainButtons() {
		_mainToolbar.findViewById(R.id.mainDrawButton).setSelected(false);
		_mainToolbar.findViewById(R.id.mainMarkupButton).setSelected(false);
		_mainToolbar.findViewById(R.id.mainViewModeButton).setSelected(false);
		_mainToolbar.findViewById(R.id.mainUndoButton).setSelected(false);
		_mainToolbar.findViewById(R.id.mainRedoButton).setSelected(false);
		_mainToolbar.findViewById(R.id.mainLayoutButton).setSelected(false);
		_mainToolbar.findViewById(R.id.mainColorButton).setSelected(false);
		_mainToolbar.findViewById(R.id.mainShareButton).setSelected(false);
	}

	/**
	 * Clears the draw and markup buttons together, so only one tool button across both toolbars
	 * stays selected.
	 */
	private void toggleDrawButton(int id, boolean flag) {
		toggleOffAllToolButtons();
		_drawToolbar.findViewById(id).setSelected(flag);
	}

	private void toggleMarkupButton(int id, boolean flag) {
		toggleOffAllToolButtons();
		_markupToolbar.findViewById(id).setSelected(flag);
	}

	/**
	 * The color button's selection changes only when the activity reports that the color actually
	 * changed; otherwise the previously selected color stays marked. If a tool is active, it is
	 * re-rendered to show the new color.
	 */
	private void setToolColor(int id, int color) {
		boolean colorChanged = _drawingActivity.setToolColor(color);
		if (colorChanged) {
			toggleColorButton(id, true);

			if (_drawingActivity.inTool()) {
				_drawingActivity.performRenderOnTool();
			}
		}
	}

	private void toggleColorButton(int id, boolean flag) {
		toggleOffAllColorButtons();
		_colorToolbar.findViewById(id).setSelected(flag);
	}

	/**
	 * Keeps the normal and grayscale buttons mutually exclusive whichever button id is passed.
	 */
	private void toggleViewModeButton(int id, boolean flag) {
		boolean isNormal = (id == R.id.viewModeNormalButton);
		// isNormalMode is true exactly when the normal mode is the current one: normal with flag
		// true, or grayscale with flag false. For example, (viewModeNormalButton, true) selects
		// normal and (viewModeGrayscaleButton, true) selects grayscale.
		boolean isNormalMode = (isNormal && flag) || (!isNormal && !flag);

		// The active mode's button is made unclickable, so tapping the current mode again does
		// nothing; its text gets a black shadow, while the other button gets a white one.
		Button normalButton = ((Button) _viewModeToolbar.findViewById(R.id.viewModeNormalButton));
		normalButton.setSelected(isNormalMode);
		normalButton.setClickable(!isNormalMode);
		normalButton.setShadowLayer(2.0f, -1.0f, 0.0f, isNormalMode? Color.BLACK:Color.WHITE);

		Button grayscaleButton =((Button) _viewModeToolbar.findViewById(R.id.viewModeGrayscaleButton));
		grayscaleButton.setSelected(!isNormalMode);
		grayscaleButton.setClickable(isNormalMode);
		grayscaleButton.setShadowLayer(2.0f, -1.0f, 0.0f,  !isNormalMode? Color.BLACK:Color.WHITE);
	}

	/**
	 * Includes the markup pencil button, so selecting any draw or markup tool also deselects the
	 * pencil.
	 */
	public void toggleOffAllToolButtons() {
		_drawToolbar.findViewById(R.id.drawCircleButton).setSelected(false);
		_drawToolbar.findViewById(R.id.drawPolylineButton).setSelected(false);
		_drawToolbar.findViewById(R.id.drawLineButton).setSelected(false);
		_drawToolbar.findViewById(R.id.drawRectButton).setSelected(false);
		_drawToolbar.findViewById(R.id.drawMeasureButton).setSelected(false);
		_drawToolbar.findViewById(R.id.drawTextButton).setSelected(false);
		_markupToolbar.findViewById(R.id.markupRectButton).setSelected(false);
		_markupToolbar.findViewById(R.id.markupCloudButton).setSelected(false);
		_markupToolbar.findViewById(R.id.markupTextButton).setSelected(false);
		_markupToolbar.findViewById(R.id.markupPencilButton).setSelected(false);

	}

	/**
	 * Called by toggleColorButton so that only the newly chosen color is marked.
	 */
	public void toggleOffAllColorButtons() {
		_colorToolbar.findViewById(R.id.colorRedButton).setSelected(false);
		_colorToolbar.findViewById(R.id.colorGreenButton).setSelected(false);
		_colorToolbar.findViewById(R.id.colorBlueButton).setSelected(false);
		_colorToolbar.findViewById(R.id.colorWhiteButton).setSelected(false);
		_colorToolbar.findViewById(R.id.colorBlackButton).setSelected(false);
		_colorToolbar.findViewById(R.id.colorGreyButton).setSelected(false);
		_colorToolbar.findViewById(R.id.colorLtGreyButton).setSelected(false);
		_colorToolbar.findViewById(R.id.colorPurpleButton).setSelected(false);
		_colorToolbar.findViewById(R.id.colorYellowButton).setSelected(false);
		_colorToolbar.findViewById(R.id.colorCyanButton).setSelected(false);
	}

	/**
	 * The top-view check keeps the edit toolbar from being pushed twice and its hint from being
	 * queued again while it is already showing.
	 */
	public void showEditToolbar() {
		if (getTopView() != _editToolbar) {
			toggleOffAllMainButtons();
			pushView(_editToolbar, _mainToolbar, true);
			//display tooltip first time only
			if (!_editToastDisplayed) {						
				showToast(AndroidPlatformServices.localize("editSelectedShape"));
				_editToastDisplayed = true;
			}	
		}
	}

	/**
	 * Reads the select button's selected state, which its listener flips on each tap.
	 */
	public boolean multiSelectEnabled() {
		return _mainToolbar.findViewById(R.id.mainSelectButton).isSelected();
	}

	/**
	 * Toast.setMargin takes fractions of the container size, so a vertical margin of 0.2 moves the
	 * hint by 20% of the screen height from its default position.
	 */
	private void showToast(String text) {
        Toast hintToast = Toast.makeText(_drawingActivity, text, HINT_TOAST_DURATION);
        hintToast.setMargin(0.0f, 0.2f);
        hintToast.show();
	}
	
	/**
	 * Pops only when the edit toolbar is the top view, so the call does nothing otherwise and
	 * cannot pop the main toolbar.
	 */
	public void hideEditToolbar() {
		if (getTopView() == _editToolbar) {
			popView(true);
		}
	}

	/**
	 * GONE in hideEditTextButton removes the text button's layout from the edit toolbar's
	 * measuring; VISIBLE here restores it.
	 */
	public void showEditTextButton() {
		_editToolbar.findViewById(R.id.editTextButtonLayout).setVisibility(View.VISIBLE);
	}

	public void hideEditTextButton() {
		_editToolbar.findViewById(R.id.editTextButtonLayout).setVisibility(View.GONE);
	}

	/**
	 * Each draw tool follows the same order: clear main selections, collapse the sub-toolbars,
	 * drop any sticky pencil toolbar, mark the tool button, then set the tool on the activity.
	 */
	private void setupDrawListeners() {
		// Set circle tool
		_drawToolbar.findViewById(R.id.drawCircleButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				clearStickyToolbar();
				toggleDrawButton(R.id.drawCircleButton, true);

				_drawingActivity.setTool(Tools.DRAW_CIRCLE);
			}
		});

		// Set polyline tool
		_drawToolbar.findViewById(R.id.drawPolylineButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				clearStickyToolbar();
				toggleDrawButton(R.id.drawPolylineButton, true);

				_drawingActivity.setTool(Tools.DRAW_POLYLINE);
			}
		});

		// Set line tool
		_drawToolbar.findViewById(R.id.drawLineButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				clearStickyToolbar();
				toggleDrawButton(R.id.drawLineButton, true);
				_drawingActivity.setTool(Tools.DRAW_LINE);
			}
		});
		
		// Set rectangle tool
		_drawToolbar.findViewById(R.id.drawRectButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				clearStickyToolbar();
				toggleDrawButton(R.id.drawRectButton, true);

				_drawingActivity.setTool(Tools.DRAW_RECT);
			}
		});

		// Set measure tool
		_drawToolbar.findViewById(R.id.drawMeasureButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				clearStickyToolbar();
				toggleDrawButton(R.id.drawMeasureButton, true);
				
				_drawingActivity.setTool(Tools.MEASURE_DISTANCE);
			}
		});

		// Set text tool
		_drawToolbar.findViewById(R.id.drawTextButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				clearStickyToolbar();
				toggleDrawButton(R.id.drawTextButton, true);
				_drawingActivity.setTool(Tools.DRAW_TEXT);
			}
		});
	}

	/**
	 * The rectangle and text markup buttons set the same Tools values as their draw counterparts;
	 * only which toolbar's button is marked differs.
	 */
	private void setupMarkupListeners() {
		// Set rectangle tool
		_markupToolbar.findViewById(R.id.markupRectButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				clearStickyToolbar();
				toggleMarkupButton(R.id.markupRectButton, true);

				_drawingActivity.setTool(Tools.DRAW_RECT);
			}
		});
		
		// Set cloud tool
		_markupToolbar.findViewById(R.id.markupCloudButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				clearStickyToolbar();
				toggleMarkupButton(R.id.markupCloudButton, true);

				_drawingActivity.setTool(Tools.DRAW_CLOUD);
			}
		});

		// Set text tool
		_markupToolbar.findViewById(R.id.markupTextButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				clearStickyToolbar();
				toggleMarkupButton(R.id.markupTextButton, true);
				
				_drawingActivity.setTool(Tools.DRAW_TEXT);
			}
		});
		
		// Set pencil tool
		_markupToolbar.findViewById(R.id.markupPencilButton).setOnClickListener(new OnClickListener() {
			// Unlike the other tools, the pencil does not collapse the stack. It registers the
			// pencil toolbar as sticky before toggling it open above the main toolbar, so later
			// main-button and color toggles carry it along.
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				setStickyToolbar(_pencilToolbar);
				toggleView(_pencilToolbar, _mainToolbar, true);
				toggleMarkupButton(R.id.markupPencilButton, true);

				_drawingActivity.setTool(Tools.DRAW_MARKUP_BRUSH);
			}
		});
	}

	private void setupColorListeners() {
		// Set red as color
		_colorToolbar.findViewById(R.id.colorRedButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				// The stack is collapsed, and then a registered sticky toolbar is toggled without
				// being cleared, so pencil mode stays registered after a color pick.
				if (_stickyToolbar!=null)
					toggleView(_stickyToolbar, null, true);
				setToolColor(R.id.colorRedButton, 0xFFFF0000);
			}
		});

		// Set green as color
		_colorToolbar.findViewById(R.id.colorGreenButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				if (_stickyToolbar!=null)
					toggleView(_stickyToolbar, null, true);
				setToolColor(R.id.colorGreenButton, 0xFF00FF00);
			}
		});

		// Set blue as color
		_colorToolbar.findViewById(R.id.colorBlueButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				if (_stickyToolbar!=null)
					toggleView(_stickyToolbar, null, true);
				setToolColor(R.id.colorBlueButton, 0xFF0000FF);
			}
		});

		// Set white as color
		_colorToolbar.findViewById(R.id.colorWhiteButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				if (_stickyToolbar!=null)
					toggleView(_stickyToolbar, null, true);
				setToolColor(R.id.colorWhiteButton, 0xFFFFFFFF);
			}
		});

		// Set black as color
		_colorToolbar.findViewById(R.id.colorBlackButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				if (_stickyToolbar!=null)
					toggleView(_stickyToolbar, null, true);
				setToolColor(R.id.colorBlackButton, 0xFF000000);
			}
		});

		// Set grey as color
		_colorToolbar.findViewById(R.id.colorGreyButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				if (_stickyToolbar!=null)
					toggleView(_stickyToolbar, null, true);
				setToolColor(R.id.colorGreyButton, 0xFF666666);
			}
		});

		// Set light grey as color
		_colorToolbar.findViewById(R.id.colorLtGreyButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				if (_stickyToolbar!=null)
					toggleView(_stickyToolbar, null, true);
				setToolColor(R.id.colorLtGreyButton, 0xFFCCCCCC);
			}
		});

		// Set purple as color
		_colorToolbar.findViewById(R.id.colorPurpleButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				if (_stickyToolbar!=null)
					toggleView(_stickyToolbar, null, true);
				setToolColor(R.id.colorPurpleButton, 0xFFFF00FF);
			}
		});

		// Set yellow as color
		_colorToolbar.findViewById(R.id.colorYellowButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				if (_stickyToolbar!=null)
					toggleView(_stickyToolbar, null, true);
				setToolColor(R.id.colorYellowButton, 0xFFFFFF00);
			}
		});

		// Set cyan as color
		_colorToolbar.findViewById(R.id.colorCyanButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				if (_stickyToolbar!=null)
					toggleView(_stickyToolbar, null, true);
				setToolColor(R.id.colorCyanButton, 0xFF00FFFF);
			}
		});
	}

	private void setupViewModeListeners() {
		// Set normal color transform
		_viewModeToolbar.findViewById(R.id.viewModeNormalButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				if (_stickyToolbar!=null)
					toggleView(_stickyToolbar, null, true);
				// Index 0 is normal and index 1 is grayscale; updateCtbButtons then reads the
				// index back from the activity instead of assuming the set succeeded.
				_drawingActivity.setCtbIndex(0);
				updateCtbButtons();
			}
		});
		
		// Set grayscale transform
		_viewModeToolbar.findViewById(R.id.viewModeGrayscaleButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				if (_stickyToolbar!=null)
					toggleView(_stickyToolbar, null, true);
				_drawingActivity.setCtbIndex(1);
				updateCtbButtons();
			}
		});
	}

	/**
	 * Edit actions collapse the stack but neither clear the sticky toolbar nor mark any tool
	 * button.
	 */
	private void setupEditListeners() {
		// Move button
		_editToolbar.findViewById(R.id.editMoveButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);

				_drawingActivity.setTool(Tools.TRANSFORM_MOVE);
			}
		});

		// Scale button
		_editToolbar.findViewById(R.id.editScaleButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);

				_drawingActivity.setTool(Tools.TRANSFORM_SCALE);
			}
		});

		// Rotate button
		_editToolbar.findViewById(R.id.editRotateButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);

				_drawingActivity.setTool(Tools.TRANSFORM_ROTATE);
			}
		});

		// Erase button
		_editToolbar.findViewById(R.id.editEraseButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);

				// Erase acts on the current selection at once through the activity rather than
				// switching to a tool.
				_drawingActivity.deleteSelectedShapes();
			}
		});

		// Copy button
		_editToolbar.findViewById(R.id.editCopyButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);

				_drawingActivity.setTool(Tools.TRANSFORM_COPY_PASTE);
			}
		});

		// Text button
		_editToolbar.findViewById(R.id.editTextButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar, true);

				_drawingActivity.setTool(Tools.EDIT_TEXT);
			}
		});

		// Deselect button
		_editToolbar.findViewById(R.id.editDeselectButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);

				_drawingActivity.deselectClicked();
			}
		});
	}

	/**
	 * Done ends pencil mode: it drops the sticky toolbar, finishes the active tool, restores the
	 * default tool and clears the tool hint.
	 */
	private void setupPencilListeners() {
		_pencilToolbar.findViewById(R.id.pencilDoneButton).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleOffAllMainButtons();
				collapseViews(_mainToolbar,true);
				clearStickyToolbar();
				
				_drawingActivity.toolFinished();
				_drawingActivity.setDefaultTool();
				_drawingActivity.updateToolHint("");
			}
			
		});
	}

	/**
	 * Re-reads view mode, undo/redo, edit permission and share availability from the activity;
	 * call it whenever that state may have changed.
	 */
	public void updateButtons() {
		updateCtbButtons();
		updateUndoRedoButtons();
		toggleEditButtons();
		toggleShareButton();
	}
	
	/**
	 * Index 0 selects the normal button and any other index selects grayscale; for example,
	 * ctbIndex 1 passes flag false, so isNormalMode is false.
	 */
	private void updateCtbButtons() {
		int ctbIndex = _drawingActivity.ctbIndex();
		toggleViewModeButton(R.id.viewModeNormalButton, (ctbIndex==0));
	}

	private void updateUndoRedoButtons() {
		boolean editPermissions = _drawingActivity.editPermissions();
		boolean canUndo = _drawingActivity.canUndo();
		boolean canRedo = _drawingActivity.canRedo();

		// Both buttons need edit permission, and redo is also disabled while a tool is active. For
		// example, with permission, canRedo true and inTool true, only undo can be enabled.
		boolean canEnableUndo = (editPermissions && canUndo);
		boolean canEnableRedo = (editPermissions && canRedo) && !_drawingActivity.inTool();

		_undoButton.setEnabled(canEnableUndo);
		_redoButton.setEnabled(canEnableRedo);
	}

	/**
	 * Enables or disables the main markup, select and color buttons and five draw tool buttons by
	 * edit permission; the measure button and the main draw, view-mode, layout, share, undo and
	 * redo buttons are not changed here.
	 */
	private void toggleEditButtons() {
		boolean enable = _drawingActivity.editPermissions();
		_mainToolbar.findViewById(R.id.mainMarkupButton).setEnabled(enable);
		_mainToolbar.findViewById(R.id.mainSelectButton).setEnabled(enable);
		_mainToolbar.findViewById(R.id.mainColorButton).setEnabled(enable);
		_drawToolbar.findViewById(R.id.drawCircleButton).setEnabled(enable);
		_drawToolbar.findViewById(R.id.drawPolylineButton).setEnabled(enable);
		_drawToolbar.findViewById(R.id.drawLineButton).setEnabled(enable);
		_drawToolbar.findViewById(R.id.drawRectButton).setEnabled(enable);
		_drawToolbar.findViewById(R.id.drawTextButton).setEnabled(enable);
		_mainToolbar.findViewById(R.id.mainSelectButton).setEnabled(enable);
		_mainToolbar.findViewById(R.id.mainColorButton).setEnabled(enable);
		_mainToolbar.findViewById(R.id.mainMarkupButton).setEnabled(enable);
	}

	private void toggleShareButton() {
		boolean enabled = _drawingActivity.canShare();
		View button = _mainToolbar.findViewById(R.id.mainShareButton);
		button.setEnabled(enabled);
	}

	/**
	 * Registers the toolbar that later sub-toolbar toggles and color or view-mode picks will
	 * toggle along with them.
	 */
	private void setStickyToolbar(View view) {
		_stickyToolbar = view;
	}
	
	public void clearStickyToolbar() {
		_stickyToolbar = null;
	}
	
	//get the visible height of the toolbar: the tallest of the visible main toolbar and the visible sub-toolbars
	public int getToolbarVisibleHeight() {
		// Returns 0 when the stack itself is not visible; otherwise it returns the largest height
		// among the visible toolbars.
		int subToolbarsHeight = 0;
		
		if (getVisibility() == VISIBLE)
		{
			for (int i=0; i < getChildCount(); i++)
			{
				View child = getChildAt(i);
				if (child != _mainToolbar && child.getVisibility() == VISIBLE)
				{
					// Adds the gap between the child's bottom and the stack's bottom. For example,
					// with a stack height of 200 and a child bottom of 150 and height of 50, the
					// offset is 50 and the child counts as 100.
					int childOffsetY = getHeight() - child.getBottom();
					int childHeight = child.getHeight() + childOffsetY;
					subToolbarsHeight = Math.max(childHeight, subToolbarsHeight);
				}
			}
			// The main toolbar is compared by its own height, with no bottom offset added.
			if (_mainToolbar.getVisibility() == VISIBLE )
				subToolbarsHeight = Math.max(subToolbarsHeight, _mainToolbar.getHeight());
			return subToolbarsHeight;
		}
		
		return 0;
	}

	/**
	 * Full screen hides only the main toolbar, with GONE; sub-toolbars keep their current
	 * visibility.
	 */
	public void setFullScreen(boolean fullscreen) {
		_mainToolbar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
	}
}
