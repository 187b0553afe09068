package androidx.databinding;

/**
 * The mapper the data-binding runtime (DataBindingUtil) loads by this name: it joins the app's
 * card layouts (app.ui.databinding.AppDataBinderMapper) and their dependencies.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new app.ui.databinding.AppDataBinderMapper());
    }
}
