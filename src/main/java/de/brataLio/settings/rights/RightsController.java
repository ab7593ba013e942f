/*
 * Lists each configured user right that the current user holds as a checkable entry and pre-checks
 * the configured provisioning rights. It then writes the checked set back to
 * desktopClientConfiguration whenever the checks change. The listener is attached only after the
 * initial checks, so pre-checking does not itself trigger a write.
 */
package de.brataLio.settings.rights;

import de.brataLio.config.UserRight;
import de.brataLio.settings.ControllerBase;

import java.util.EnumSet;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;

import org.controlsfx.control.CheckListView;

/**
 * Controller for settings dialog category Rights.
 *
 */
public class RightsController extends ControllerBase {

	@FXML
	CheckListView<ItemWrapper<UserRight>> rightsListView;

	@Override
	public void init() {
		super.init();

		ObservableList<ItemWrapper<UserRight>> itemWrappers = FXCollections.observableArrayList();
		// Rights the user lacks are left out, so they can neither be seen nor granted here.
		for (UserRight userRight : desktopClientConfiguration.getUserRights()) {
			if (hasRightTo(userRight)) {
				itemWrappers.add(new ItemWrapper<UserRight>(userRight));
			}
		}
		((ListView<ItemWrapper<UserRight>>) rightsListView).setItems(itemWrappers);

		for (UserRight userRight : desktopClientConfiguration.getProvisioningRights()) {
			// A freshly built wrapper is checked, so this relies on ItemWrapper equality matching
			// the wrapper already in the list.
			rightsListView.getCheckModel().check(new ItemWrapper<UserRight>(userRight));
		}

		rightsListView.getCheckModel().getCheckedItems().addListener(new ListChangeListener<ItemWrapper<UserRight>>() {

			@Override
			public void onChanged(Change<? extends ItemWrapper<UserRight>> change) {
				// The whole set is rebuilt from the current checked list on every change, so
				// unchecking everything stores an empty set.
				EnumSet<UserRight> provisionaingRights = EnumSet.noneOf(UserRight.class);
				change.getList().forEach(item -> {
					provisionaingRights.add(item.getWrappedContent());
				});
				desktopClientConfiguration.setProvisioningRights(provisionaingRights);
			}
		});
	}
}
