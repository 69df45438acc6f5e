package com.alvafen.app.jobs;

import com.alvafen.AppHarness;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.domain.Controller;
import com.alvafen.domain.GeoCoordinate;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Location;
import com.alvafen.domain.Scene;
import com.alvafen.domain.User;
import com.alvafen.domain.Product;
import com.alvafen.persistence.LocationsManager_;
import com.alvafen.persistence.ProductsManager;
import com.alvafen.persistence.ProductsManager_;
import com.alvafen.rest.CreateUser;
import com.alvafen.rest.RestAPI_;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.changes.ChangesService_;
import com.alvafen.app.countdown.CountdownService;
import com.alvafen.app.countdown.CountdownService_;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import standin.cloud.CloudStandIn;

/**
 * A signed-up user (through the app's RestAPI_ against the cloud stand-in) whose location holds
 * two lamps, a group, a scene and one controller of each kind, added as the app adds them.
 */
final class JobSeed {

    static Location location;
    static Device lamp;
    static Device lamp2;
    static Group group;
    static Scene scene;

    private JobSeed() {
    }

    /** What reached the gateway through the app's BluetoothLeService, one line per command. */
    static final List<String> sent = new ArrayList<String>();

    /**
     * Robolectric hands bound services no binder: the app's services are built here and given to
     * the application and to the activities' bindService, with a BLE service that logs commands.
     */
    static void services(BluetoothLeService bleService) {
        AviOnApplication app = AviOnApplication.getInstance();
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        app.setBLEService(bleService);
        app.setChangesService(Robolectric.buildService(ChangesService_.class).create().get());
        CountdownService countdown = Robolectric.buildService(CountdownService_.class).create().get();
        Intent bind = new Intent(app, CountdownService_.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), countdown.onBind(bind));
    }

    private static int users;

    static void seed(String email) throws IOException {
        email = email.replace("@", "+" + ++users + "@");
        CloudStandIn standIn = AppHarness.cloud();
        Path catalogue = Files.createTempFile("products", ".json");
        Files.write(catalogue, ("{\"products\":[{\"vendor_code\":1,\"vendor_name\":\"Alvafen\",\"product_code\":100,"
                + "\"name\":\"Lamp\",\"features\":[\"ON_OFF\",\"DIM\",\"SCHEDULING\",\"SCENES\",\"GROUPING\",\"CLOCK\"],"
                + "\"firmwares\":[],\"micro_controllers\":1,\"thumbnail\":\"\"},"
                + "{\"vendor_code\":1,\"vendor_name\":\"Alvafen\",\"product_code\":200,\"name\":\"Sensor\","
                + "\"features\":[\"CONTROLLER\",\"MOTION_SENSOR\"],\"firmwares\":[],\"micro_controllers\":1,\"thumbnail\":\"\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        standIn.loadProducts(catalogue);
        AviOnApplication app = AviOnApplication.getInstance();
        CreateUser createUser = new CreateUser();
        createUser.setEmail(email);
        createUser.setPassword("lights123");
        createUser.setFirstName("Ana");
        createUser.setLastName("Diaz");
        User user = User.getInstance();
        user.setEmail(email);
        user.updateCredentials(new RestAPI_(app).createUser(createUser).getCredentials());
        ProductsManager.reset();
        ProductsManager_.getInstance_(app).updateProductsFromServer();
        Product lampProduct = ProductsManager_.getInstance_(app).find(1, 100).get();
        Product sensorProduct = ProductsManager_.getInstance_(app).find(1, 200).get();
        location = new Location(app);
        lamp = new Device(new UUID(0, 1), 1, 100, "S1", lampProduct);
        lamp.setName("Desk");
        lamp2 = new Device(new UUID(0, 2), 1, 100, "S2", lampProduct);
        lamp2.setName("Porch");
        group = new Group(3);
        group.setName("Hall");
        scene = new Scene(4);
        scene.setName("Evening");
        location.addItem(lamp);
        location.addItem(lamp2);
        location.addItem(group);
        location.addItem(scene);
        int id = 10;
        for (ControllerConfiguration.Type type : ControllerConfiguration.Type.values()) {
            Controller controller = new Controller(new UUID(0, id++), 1, 200, "C" + id, sensorProduct);
            controller.setName(type.name());
            controller.getControllerConfiguration().setType(type);
            location.addItem(controller);
        }
        LocationsManager_.getInstance_(app).addLocation(location);
        AviOnSession_.getInstance_(app).setLocation(location);
        LocationService_.getInstance_(app).calculateSunriseSunset(GeoCoordinate.create(40.4, -3.7));
    }

    static Controller controller(ControllerConfiguration.Type type) {
        for (Controller controller : location.getControllers()) {
            if (controller.getControllerConfiguration().getType() == type) {
                return controller;
            }
        }
        throw new AssertionError(type);
    }
}
