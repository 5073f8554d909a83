/*
 * Loads a graph from app assets into a TensorFlow Java session; feed stages float inputs, run
 * consumes them, and fetch copies the stored outputs.
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import org.tensorflow.Graph;
import org.tensorflow.GraphOperation;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for TensorFlow's Android inference class, whose served build carries only Android native
 * libraries. It keeps the members this project calls and hands the work on to TensorFlow Java.
 */
public class TensorFlowInferenceInterface {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final Graph graph = new Graph();
    private final Session session;
    private final Map<String, TFloat32> feeds = new LinkedHashMap<>();
    private final Map<String, float[]> fetches = new LinkedHashMap<>();

    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        String path = model.startsWith(ASSET_PREFIX) ? model.substring(ASSET_PREFIX.length()) : model;
        try (InputStream in = assetManager.open(path)) {
            graph.importGraphDef(GraphDef.parseFrom(in));
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
        session = new Session(graph);
    }

    public GraphOperation graphOperation(String operationName) {
        return graph.operationOrThrow(operationName);
    }

    public void feed(String inputName, float[] src, long... dims) {
        close(feeds.put(inputName, TFloat32.tensorOf(Shape.of(dims), DataBuffers.of(src, true, true))));
    }

    /**
     * Runs the graph once on what was fed, keeping a copy of each named output for fetch; the feeds are then released.
     */
    public void run(String[] outputNames, boolean enableStats) {
        // enableStats is ignored here, so no run statistics are kept, unlike the Android class,
        // which gathers them when it is true.
        Session.Runner runner = session.runner();
        feeds.forEach(runner::feed);
        for (String name : outputNames) {
            runner.fetch(name);
        }
        try (Result result = runner.run()) {
            for (int i = 0; i < outputNames.length; ++i) {
                TFloat32 output = (TFloat32) result.get(i);
                float[] values = new float[(int) output.size()];
                output.copyTo(DataBuffers.of(values, false, false));
                fetches.put(outputNames[i], values);
            }
        } finally {
            feeds.values().forEach(this::close);
            feeds.clear();
        }
    }

    public void fetch(String outputName, float[] dst) {
        float[] values = fetches.get(outputName);
        System.arraycopy(values, 0, dst, 0, values.length);
    }

    private void close(Tensor tensor) {
        if (tensor != null) {
            tensor.close();
        }
    }
}
