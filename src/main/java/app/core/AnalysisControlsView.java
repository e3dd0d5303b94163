/*
 * Builds a frame that holds the analysis control bar. Every constructor runs init, which inflates
 * the controls layout, keeps references to its close, map, video and graph buttons, and adds the
 * inflated view as the frame's only child.
 */
package app.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.valrinia.pro.R;

public class AnalysisControlsView extends FrameLayout {

    AnalysisPresenter controller;
    AnalysisPresenter.GraphType controllerListener;
    View closeButton;
    View mapButton;
    View videoButton;
    View graphButton;

    public AnalysisControlsView(Context context) {
        super(context);
        init();
    }

    public AnalysisControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnalysisControlsView(Context context, AttributeSet attrs, int theme) {
        super(context, attrs, theme);
        init();
    }

    private void init() {
        // Inflating with attachToRoot false returns the layout's own root. The buttons are looked
        // up on that root, and it is then added by hand with addView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_analysis_layout_controls, this, false);
        this.closeButton = view.findViewById(R.id.close_button);
        this.mapButton = view.findViewById(R.id.open_map_button);
        this.videoButton = view.findViewById(R.id.open_video_button);
        this.graphButton = view.findViewById(R.id.open_graph_button);
        this.addView(view);
    }
}
