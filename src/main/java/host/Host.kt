package host

import app.location.LocationManager

object Host {
    private var model: Model? = null

    /**
     * The one model, made on the first call, on the app thread.
     */
    fun getModel(): Model = model ?: Model().also { model = it }

    class Model {
        val locationManager = LocationManager()
        val repository = locationManager.repository
    }
}
