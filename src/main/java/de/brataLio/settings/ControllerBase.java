/*
 * Base for settings page controllers. It holds the injected resource bundle, settings controller,
 * configuration and root pane, and offers empty init/dispose hooks. It also has helpers that wrap
 * enum values in ItemWrapper so choice and combo boxes show translated labels, then select the
 * entry whose wrapped value equals a given object. Page disabling walks the node tree from the
 * root pane, so setRootPane must be called first or nothing is disabled.
 */
package de.brataLio.settings;

import com.google.common.collect.Lists;

import de.brataLio.DesktopClient;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.UserRight;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ControllerBase {
	
	protected final Logger logger = LogManager.getLogger(getClass());
	
	@FXML
	protected ResourceBundle resources;
	
	protected SettingsController settingsController;
	protected DesktopClientConfiguration desktopClientConfiguration;
	protected Parent parent;
	
	/**
	 * This is an inner class so toString can read the enclosing controller's resources. Equality
	 * and hash code use only wrappedContent and ignore the prefix.
	 */
	public class ItemWrapper<E>{
		protected E wrappedContent;
		protected String prefix;
		
		public ItemWrapper(E wrappedContent) {
			this.wrappedContent = wrappedContent;
		}
		
		public ItemWrapper(String prefix, E wrappedContent) {
			this.prefix = prefix;
			this.wrappedContent = wrappedContent;
		}
		
		public E getWrappedContent() {
			return wrappedContent;
		}
		
		// Builds the resource bundle key "[prefix.]SimpleName[.value]" and returns its translation
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			if(prefix!=null) {
				sb.append(prefix);
				sb.append('.');
			}
			// With prefix "view", an enum constant Mode.FAST gives the key "view.Mode.FAST", using
			// the enum's toString. The Class object Mode.class gives just "view.Mode". A missing
			// key makes ResourceBundle.getString throw MissingResourceException.
			if(wrappedContent instanceof Class) {
				sb.append(((Class) wrappedContent).getSimpleName());
			}else {
				sb.append(wrappedContent.getClass().getSimpleName());
				sb.append('.');
				sb.append(wrappedContent.toString());
			}
			return resources.getString(sb.toString());
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((wrappedContent == null) ? 0 : wrappedContent.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ItemWrapper other = (ItemWrapper) obj;
			if (wrappedContent == null) {
				if (other.wrappedContent != null)
					return false;
			} else if (!wrappedContent.equals(other.wrappedContent))
				return false;
			return true;
		}
	}
	
	/**
	 * Each item is wrapped without a prefix into a new list sized to the input.
	 */
	public <E> List<ItemWrapper<E>> wrap(List<? extends E> items) {
		List<ItemWrapper<E>> result = Lists.newArrayListWithCapacity(items.size());
		for (Object object : items) {
			result.add(new ItemWrapper(object));
		}
		return result;
	}

	public void setSettingsController(SettingsController settingsController) {
		this.settingsController = settingsController;
	}
	
	public void init() {
	}

	public void dispose() {
	}

	public void setRootPane(Parent content) {
		this.parent = content;
	}
	
	public Parent getRootPane() {
		return parent;
	}
	
	public void setDesktopClientConfiguration(DesktopClientConfiguration desktopClientConfiguration) {
		this.desktopClientConfiguration = desktopClientConfiguration;
	}

	protected void disablePageIfNotHasRight(UserRight userRight, Object... nodesNotToDisable) {
		// The right is checked against the static client configuration, not the
		// desktopClientConfiguration field. The page changes only when the right is missing.
		if(!DesktopClient.getDesktopClientConfiguration().hasRightTo(userRight)) {
			disableEverything(nodesNotToDisable);
		}
	}

	protected void disableEverything(Object... nodesNotToDisable) {
		try {
			Object nodeToDisable = parent;
			disableNodeAndSubnodes(nodeToDisable, nodesNotToDisable);
		}catch(Exception e) {
			logger.error("Error disabling nodes ", e);
		}
	}

	// Recursively disables the node and all its children, skipping the excluded ones
	private void disableNodeAndSubnodes(Object nodeToDisable, Object[] nodesNotToDisable) {
		if(nodeToDisable instanceof Node) {
			// An excluded node is left enabled, but its children are still visited and disabled
			// unless they are listed too.
			if(!arrayContains(nodesNotToDisable,nodeToDisable)) {
				((Node)nodeToDisable).setDisable(true);
			}
			if(nodeToDisable instanceof Parent) {
				for (Node node : ((Parent)nodeToDisable).getChildrenUnmodifiable()) {
					disableNodeAndSubnodes(node, nodesNotToDisable);
				}
			}
		}
	}

	private boolean arrayContains(Object[] nodesNotToDisable, Object nodeToDisable) {
		for (int i=nodesNotToDisable.length-1;i>=0;--i) {
			// Nodes are compared by identity, not equals.
			if(nodesNotToDisable[i]==nodeToDisable) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Replaces every item in the given list with prefixed wrappers.
	 */
	public void fill(ObservableList choiceBox, String resBundleKey, Enum[] enums) {
		choiceBox.setAll(Arrays.stream(enums).map(e -> new ItemWrapper<>(resBundleKey, e)).collect(Collectors.toList()));
	}

	public void fill(ObservableList choiceBox, Enum[] enums) {
		choiceBox.setAll(Arrays.stream(enums).map(e -> new ItemWrapper<>(e)).collect(Collectors.toList()));
	}
	
	public void select(ChoiceBox choiceBox, Object o) {
		List items = choiceBox.getItems();
		// The search runs from the last item, so with duplicates the highest index wins. If
		// nothing matches, including when o is null, select(-1) clears the selection.
		for (int i=items.size()-1;i>=0;--i) {
			if(((ItemWrapper)items.get(i)).getWrappedContent().equals(o)) {
				choiceBox.getSelectionModel().select(i);
				return;
			}
		}
		choiceBox.getSelectionModel().select(-1);
	}

	public void fillAndSelect(ChoiceBox choiceBox, String resBundleKey, Enum[] enums, Object o) {
		fill(choiceBox.getItems(), resBundleKey, enums);
		// Fill must run before select, because select looks up indexes in the newly set items.
		select(choiceBox, o);
	}

	public void fillAndSelect(ChoiceBox choiceBox, Enum[] enums, Object o) {
		fill(choiceBox.getItems(), enums);
		select(choiceBox, o);
	}

	/**
	 * Works the same way as the ChoiceBox version.
	 */
	public void select(ComboBox choiceBox, Object o) {
		List items = choiceBox.getItems();
		for (int i=items.size()-1;i>=0;--i) {
			if(((ItemWrapper)items.get(i)).getWrappedContent().equals(o)) {
				choiceBox.getSelectionModel().select(i);
				return;
			}
		}
		choiceBox.getSelectionModel().select(-1);
	}

	public void fillAndSelect(ComboBox choiceBox, Enum[] enums, Object o) {
		fill(choiceBox.getItems(), enums);
		select(choiceBox, o);
	}
	
	public boolean hasRightTo(UserRight right) {
		// Delegates to the settings controller, which must have been set through
		// setSettingsController.
		return settingsController.hasRightTo(right);
	}
}
