/*
 * Shows the signed-in member's step sources as a list and marks the source whose id equals this
 * device's Settings.Secure.ANDROID_ID with a distinct phone icon. If newInstance did not supply a
 * StepsClubViewModel, onCreateView builds one first. setupDeviceList then wires a RecyclerView and
 * observes the view model's participants, copying the matching player's sources into the adapter.
 * When the fragment built the view model for a current game, it also watches the game state and
 * presses back once the state leaves STARTED and LOCALLY_STARTED. The viewModel field must be set
 * before setupDeviceList runs, because that method reads it without a check.
 */
package com.cylevel.youchat.stepclub.view;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.stepclub.StepClubDependencies;
import com.cylevel.youchat.stepclub.StepClubPlayer;
import com.cylevel.youchat.stepclub.StepSource;
import com.cylevel.youchat.stepclub.model.GameListLoader;
import com.cylevel.youchat.stepclub.model.GameRepository;
import com.cylevel.youchat.stepclub.model.StepClubGame;
import com.cylevel.youchat.stepclub.model.StepClubGameState;
import com.cylevel.youchat.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class MultipleDevicesFragment extends Fragment {

    /**
     * Either injected by newInstance or created in initViewModel; setupDeviceList reads it without
     * a null check.
     */
    private StepsClubViewModel viewModel;

    /**
     * The view model is stored on the instance rather than in arguments, so a fragment the system
     * recreates through the no-argument constructor starts with viewModel null and falls back to
     * initViewModel.
     */
    static MultipleDevicesFragment newInstance(StepsClubViewModel viewModel) {
        MultipleDevicesFragment fragment = new MultipleDevicesFragment();
        fragment.viewModel = viewModel;
        return fragment;
    }

    private void setupDeviceList(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.devices_recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // DeviceAdapter compares each source's id against this value to choose the active-phone
        // icon.
        String currentDeviceId = Settings.Secure.getString(view.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        final DeviceAdapter adapter = new DeviceAdapter(currentDeviceId);
        recyclerView.setAdapter(adapter);

        // Removing earlier observers owned by this fragment keeps repeated onCreateView calls from
        // stacking callbacks on the same LiveData.
        viewModel.getParticipants().removeObservers(this);
        viewModel.getParticipants().observe(this, new Observer<List<StepClubPlayer>>() {

            // Read once when the observer is created, so a later change of the stored member id is
            // not seen by this observer.
            private String currentUserId = AppPreferences.getInstance().getMemberId();

            @Override
            public void onChanged(List<StepClubPlayer> participants) {
                if (participants == null) {
                    return;
                }

                // Only the first player whose member id matches feeds the list; if none matches,
                // the adapter keeps its previous devices.
                for (StepClubPlayer player : participants) {
                    if (currentUserId.equals(player.getMemberId())) {
                        List<StepSource> devices = player.getSources();
                        adapter.setDevices(devices);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Returns at once when a view model was injected. With a current game it builds a view model
     * whose state observer closes the screen; with no current game it hands over to
     * initFinishedViewModel.
     */
    private void initViewModel() {
        if (viewModel != null) {
            return;
        }

        GameRepository gameRepository = StepClubDependencies.getRepository();
        StepClubGame game = gameRepository.findCurrentGame();
        if (game == null) {
            initFinishedViewModel();
            return;
        }

        GameListLoader timer = StepClubDependencies.getClubRepository();
        // ViewModelProviders scopes the instance to this fragment, so the factory's create runs
        // only when no StepsClubViewModel is stored for it yet.
        viewModel = ViewModelProviders.of(this,
                new StepsClubViewModel.ViewModelFactory(gameRepository, timer)).get(StepsClubViewModel.class);

        LiveData<StepClubGameState> gameState = viewModel.getGameState();
        gameState.observe(this, new Observer<StepClubGameState>() {
            @Override
            public void onChanged(StepClubGameState state) {
                if (state == null) {
                    return;
                }

                // Both running states keep the screen open; any other non-null state, such as
                // FINISHED, sends the host activity back.
                if (StepClubGameState.STARTED.equals(state) || StepClubGameState.LOCALLY_STARTED.equals(state)) {
                    return;
                }

                // getActivity returns null once the fragment is detached, hence the check before
                // onBackPressed.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
    }

    /**
     * Picks a game by falling back in order: the active game, then a FINISHED one, then a newly
     * created one, and feeds its uuid to the view model.
     */
    private void initFinishedViewModel() {
        GameRepository gameRepository = StepClubDependencies.getRepository();
        StepClubGame game = gameRepository.findActiveGame();
        if (game == null) {
            game = gameRepository.findGameByState(StepClubGameState.FINISHED);
        }
        if (game == null) {
            game = gameRepository.createGame();
        }

        GameListLoader timer = StepClubDependencies.getClubRepository();
        viewModel = ViewModelProviders.of(this,
                new StepsClubViewModel.ViewModelFactory(gameRepository, timer)).get(StepsClubViewModel.class);

        // Drops any game-state observer this fragment registered on a reused view model, so
        // viewing a finished game does not trigger the back navigation set up in initViewModel.
        viewModel.getGameState().removeObservers(this);

        // Setting the uuid drives StepsClubViewModel's game lookup and, through it, the
        // participants list observed in setupDeviceList.
        viewModel.setUserId(game.getUuid());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step_club_multiple_devices, container, false);

        // initViewModel checks for null as well; this guard keeps the instance supplied by
        // newInstance.
        if (viewModel == null) {
            initViewModel();
        }

        setupDeviceList(view);
        return view;
    }

    /**
     * Keeps its own list; setDevices replaces the contents rather than holding the caller's list,
     * so later changes to that list do not reach the rows.
     */
    private static class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

        private List<StepSource> devices = new ArrayList<>();
        private String currentDeviceId = "";

        DeviceAdapter(String currentDeviceId) {
            this.currentDeviceId = currentDeviceId;
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_step_club_device, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            StepSource device = devices.get(position);
            holder.phoneNameTextView.setText(device.getName());
            holder.stepsTextView.setText(String.valueOf(device.getSteps()));

            // equals is called on the stored ANDROID_ID, so a source with a null id is simply not
            // treated as the current device.
            boolean currentDevice = currentDeviceId.equals(device.getId());
            holder.phoneImageView.setImageResource(currentDevice ?
                    R.drawable.ic_active_phone : R.drawable.ic_phone);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        /**
         * Clears and refills the backing list, then redraws every row with notifyDataSetChanged
         * because no per-item change is tracked.
         */
        public void setDevices(List<StepSource> devices) {
            this.devices.clear();
            this.devices.addAll(devices);
            notifyDataSetChanged();
        }

        /**
         * Looks up the three child views once per row so onBindViewHolder does not repeat
         * findViewById.
         */
        static class DeviceViewHolder extends RecyclerView.ViewHolder {
            final ImageView phoneImageView;
            final TextView phoneNameTextView;
            final TextView stepsTextView;

            DeviceViewHolder(View itemView) {
                super(itemView);
                phoneImageView = (ImageView) itemView.findViewById(R.id.phone_imageView);
                phoneNameTextView = (TextView) itemView.findViewById(R.id.phone_name_textView);
                stepsTextView = (TextView) itemView.findViewById(R.id.steps_textView);
            }
        }
    }
}
