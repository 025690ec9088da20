/*
 * Shows one boolean as a black strip with two labels, where false highlights the left label and
 * true highlights the right one. A click on a label asks the registered ToggleListener to confirm
 * a switch to that side, and the state changes only if the listener returns true. Every change to
 * the state or to either color goes through updateColors, so the labels always match the current
 * state. Clicks on the panel outside the labels are routed to a method that does nothing.
 */
package com.ixtavik.hraa.gui.bitmonitor;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class BitMonitor extends JPanel {

    private static final long serialVersionUID = 1L;

    // Reference to Toggle Listener
    private ToggleListener toggleListener;

    // State holder
    private boolean state;

    // Colors
    private Color selectedColor, unselectedColor;

    // GUI components
    private JPanel contentPanel;
    private JLabel leftLabel, rightLabel;

    /**
     * Creates new form BitMonitor
     */
    public BitMonitor() {
        initComponents();
        // Paints the labels for the initial false state before any setter is called.
        updateColors(this.state);
    }

    public void setLeftText(String text) {
        this.leftLabel.setText(text);
    }

    public void setRightText(String text) {
        this.rightLabel.setText(text);
    }

    public void setSelectedColor(Color color) {
        // A null color is ignored and the previous one is kept, and the labels are repainted at
        // once with the current state.
        if (color != null) {
            this.selectedColor = color;
            this.updateColors(this.state);
        }
    }

    public void setUnselectedColor(Color color) {
        if (color != null) {
            this.unselectedColor = color;
            this.updateColors(this.state);
        }
    }

    /**
     * Bypasses the ToggleListener, so a state set from code needs no confirmation.
     */
    public void setState(boolean newState) {
        this.state = newState;
        this.updateColors(newState);
    }

    public void setToggleListener(ToggleListener clickedListener) {
        // A null argument is ignored, so once a listener is set it can be replaced but not
        // removed.
        if (clickedListener != null) {
            this.toggleListener = clickedListener;
        }
    }


    private void initComponents() {

        this.contentPanel = new JPanel();
        this.leftLabel = new JLabel();
        this.rightLabel = new JLabel();

        setBackground(new Color(0, 0, 0));
        // Clicks on the panel itself go to onMouseClick, which does nothing, and only the two
        // label listeners can change the state.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                onMouseClick(evt);
            }
        });

        this.contentPanel.setBackground(this.contentPanel.getBackground());
        // The transparent content panel lets this panel's black background show around and between
        // the labels.
        this.contentPanel.setOpaque(false);

        this.leftLabel.setBackground(new Color(0, 0, 0));
        this.leftLabel.setForeground(new Color(0, 144, 0));
        this.leftLabel.setHorizontalAlignment(SwingConstants.LEFT);
        this.leftLabel.setText("Left");  // NOI18N
        // With null sizes, each label sizes itself from its text.
        this.leftLabel.setMaximumSize(null);
        this.leftLabel.setMinimumSize(null);
        this.leftLabel.setOpaque(true);
        this.leftLabel.setPreferredSize(null);
        this.leftLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                onLeftClick(evt);
            }
        });

        this.rightLabel.setBackground(new Color(0, 0, 0));
        this.rightLabel.setForeground(new Color(0, 144, 0));
        this.rightLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        this.rightLabel.setText("Bit Monitor");  // NOI18N
        this.rightLabel.setMaximumSize(null);
        this.rightLabel.setMinimumSize(null);
        this.rightLabel.setOpaque(true);
        this.rightLabel.setPreferredSize(null);
        this.rightLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                onRightClick(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(this.contentPanel);
        this.contentPanel.setLayout(jPanel1Layout);
        // Left label, a related gap, then the right label, and both may grow to Short.MAX_VALUE so
        // they share any extra width.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup().addComponent(this.leftLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(this.rightLabel, GroupLayout.DEFAULT_SIZE, GroupLayout
            .DEFAULT_SIZE, Short.MAX_VALUE)));
        // Both labels sit on a shared baseline at their preferred height.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(this.rightLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(
this.leftLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(this.contentPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                                          Short.MAX_VALUE)
                 );
        // The content panel fills the width but keeps its preferred height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(this.contentPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                );
    }

    private void onMouseClick(MouseEvent evt) {
        // Blank method
    }

    private void onLeftClick(MouseEvent evt) {
        final boolean newState = false;
        if (this.toggleListener != null) {
            // If the left side is already selected, the listener is not consulted. Example: state
            // true and the listener returns true gives setState(false), while a false return calls
            // setState(true) and only repaints.
            if (state != newState) {
                this.setState(this.toggleListener.confirmToggle(newState)?newState:state);
            }
        }
    }

    private void onRightClick(MouseEvent evt) {
        final boolean newState = true;
        if (this.toggleListener != null) {
            // Mirrors onLeftClick for the true side. Clicking the right label while the state is
            // false asks the listener about true.
            if (state != newState) {
                this.setState(this.toggleListener.confirmToggle(newState)?newState:state);
            }
        }
    }

    private void updateColors(boolean newState) {
        // Example: with newState true, rightLabel gets selectedColor and leftLabel gets
        // unselectedColor.
        this.leftLabel.setForeground(newState ? this.unselectedColor : this.selectedColor);
        this.rightLabel.setForeground(newState ? this.selectedColor : this.unselectedColor);
    }

}
