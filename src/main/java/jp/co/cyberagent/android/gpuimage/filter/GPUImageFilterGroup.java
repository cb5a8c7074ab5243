package jp.co.cyberagent.android.gpuimage.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.ImageTexture;

/**
 * Runs its filters one after another, each on the previous one's result. Every member renders into
 * its own framebuffer, so the group needs none. The renderer treats a group as its members: when
 * the filter is swapped, members that the new filter reuses are kept alive.
 */
public class GPUImageFilterGroup extends GPUImageFilter {

    private final List<GPUImageFilter> filters = new ArrayList<>();

    public GPUImageFilterGroup() {
    }

    /**
     * A null list gives an empty group.
     */
    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        if (filters != null) {
            for (GPUImageFilter filter : filters) {
                addFilter(filter);
            }
        }
    }

    /**
     * Builds one filter from a list. Plain groups in the list are taken apart, so the result lists
     * every leaf filter and the renderer can keep the ones a later list reuses. Null entries are
     * skipped.
     */
    public static GPUImageFilter merge(List<GPUImageFilter> filters) {
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        if (filters != null) {
            for (GPUImageFilter filter : filters) {
                if (filter != null && filter.getClass() == GPUImageFilterGroup.class) {
                    group.filters.addAll(((GPUImageFilterGroup) merge(((GPUImageFilterGroup) filter).getFilters())).filters);
                } else {
                    group.addFilter(filter);
                }
            }
        }
        return group;
    }

    public void addFilter(GPUImageFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    public int getFilterCount() {
        return filters.size();
    }

    public List<GPUImageFilter> getFilters() {
        return Collections.unmodifiableList(filters);
    }

    @Override
    public ImageTexture.TextureInfo process(ImageTexture.TextureInfo input) {
        ImageTexture.TextureInfo result = input;
        for (GPUImageFilter filter : filters) {
            result = filter.process(result);
        }
        return result;
    }

    @Override
    public void destroy() {
        for (GPUImageFilter filter : filters) {
            filter.destroy();
        }
    }
}
