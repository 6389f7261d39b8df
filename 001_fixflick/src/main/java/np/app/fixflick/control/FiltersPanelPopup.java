/*
 * Popover content that hosts the editor's cut-section filter panel. setCutSectModel points the
 * editor's existing FiltersPanelCutSection controller at the given cut section and job. It then
 * moves the controller's layout into this popup's container.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import np.app.fixflick.model.CutSectionModel;

import org.controlsfx.control.PopOver;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.fx.controls.popover.PopOverCreator;

public class FiltersPanelPopup extends AnchorPane implements IPopOverCloseable {
	public static final String FXML = "/np/app/fixflick/view/FiltersPanelPopup.fxml";
	private CutSectionModel cutSectionModel = null;
	
    @FXML
    public Button fxBtnClose;
	@FXML
	public HBox fxContainer;

	@Override
	public void closePopOver() {
	}
	
    @FXML
    public void fxHandleBtnClose() {
    	// Closes every open popover, not just this one.
    	PopOverCreator.closeAllPops();
    }

	@Override
	public PopOver.ArrowLocation getArrowLocation() {
		return PopOver.ArrowLocation.LEFT_CENTER;
	}

	@Override
	public Button getCloseButton() {
		return fxBtnClose;
	}

	@Override
	public boolean isNoArrow() {
		return true;
	}

	public void setCutSectModel(CutSectionModel cutSectModel, VideoEditor editor, Node popupParent) {
		this.cutSectionModel = cutSectModel;
		FxRootControl<AnchorPane, FiltersPanelCutSection> fpCutSectionRC = editor.getFiltersPanel().getFpCutSectionRC();
		FiltersPanelCutSection fpCutSection = fpCutSectionRC.controller;
		fpCutSection.setPopOverParent(popupParent);
		fpCutSection.setEditor(editor);
		
		fpCutSection.setCutSection(cutSectionModel.getCutSection());
		fpCutSection.setJob(cutSectionModel.getJobModel());
		
		AnchorPane cspRoot = fpCutSectionRC.root;
		// Expects the panel root's first child to be a VBox; any other type throws
		// ClassCastException.
		VBox cspContainer = (VBox)cspRoot.getChildren().get(0);
		HBox.setHgrow(cspContainer, Priority.ALWAYS);
		// A JavaFX node has one parent, so adding the VBox here removes it from the panel root.
		fxContainer.getChildren().add(cspContainer);
		
	}

}
