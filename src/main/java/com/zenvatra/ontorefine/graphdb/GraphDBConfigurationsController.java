/*
 * Exposes the GraphDB connection settings over REST under "configurations/graphdb". GET returns
 * the current settings from the mutable service as JSON with status 200. POST passes a JSON body
 * to the same service and replies 202 Accepted with an empty body. All reading and writing goes
 * through the single injected service.
 */
package com.zenvatra.ontorefine.graphdb;

import com.zenvatra.ontorefine.graphdb.model.GraphDbConfigurations;
import com.zenvatra.ontorefine.graphdb.service.MutableGraphDbConfigurationsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("configurations/graphdb")
class GraphDBConfigurationsController {

    private final MutableGraphDbConfigurationsService configurationsService;

    @Autowired
    GraphDBConfigurationsController(MutableGraphDbConfigurationsService configurationsService) {
        this.configurationsService = configurationsService;
    }

    @GetMapping(produces = "application/json")
    public ResponseEntity<GraphDbConfigurations> getConfigurations() {
        return new ResponseEntity<>(configurationsService.getConfigurations(), HttpStatus.OK);
    }

    @PostMapping(consumes = "application/json")
    public ResponseEntity<Object> updateConfigurations(@RequestBody GraphDbConfigurations updatedConfigurations) {
        configurationsService.updateConfigurations(updatedConfigurations);
        // Replies 202 only after updateConfigurations returns; an exception from the service
        // propagates to Spring's error handling and no 202 is sent.
        return ResponseEntity.accepted().build();
    }
}
