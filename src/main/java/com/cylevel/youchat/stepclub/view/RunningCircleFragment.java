/*
 * Shows the current user's step figure and rank inside the active game pager, over a background
 * that slides sideways in an endless loop. It reads the participants and coins LiveData of the
 * shared view model. When no view model is passed in, it builds one from the current game and
 * closes the screen on non-running states, or else builds one from a cached active, finished or
 * newly created game. A toast warns on each view creation when there is no network connection.
 */
package com.cylevel.youchat.stepclub.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.stepclub.StepClubDependencies;
import com.cylevel.youchat.stepclub.StepClubPlayer;
import com.cylevel.youchat.stepclub.model.GameListLoader;
import com.cylevel.youchat.stepclub.model.GameRepository;
import com.cylevel.youchat.stepclub.model.StepClubGame;
import com.cylevel.youchat.stepclub.model.StepClubGameState;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.NetworkUtil;
import com.cylevel.youchat.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

public class RunningCircleFragment extends Fragment {

  private StepsClubViewModel viewModel;

  /**
   * Held so onDestroyView can cancel the infinite animation, which would otherwise keep running
   * after the view is gone.
   */
  private ObjectAnimator backgroundAnimator;

  public static RunningCircleFragment newInstance(StepsClubViewModel viewModel) {
    RunningCircleFragment runningCircleFragment = new RunningCircleFragment();
    runningCircleFragment.viewModel = viewModel;
    return runningCircleFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_step_club_running_circle, container, false);

    if (viewModel == null) {
      initViewModel();
    }

    bindStepsNumber(root.findViewById(R.id.steps_number_textView));
    bindPosition(root.findViewById(R.id.position_textView));

    animateBackground(root.findViewById(R.id.step_action_background));

    showNoInternetToast(root.getContext());

    return root;
  }

  @Override
  public void onDestroyView() {
    if (backgroundAnimator != null) {
      backgroundAnimator.cancel();
      backgroundAnimator = null;
    }
    super.onDestroyView();
  }

  private void bindPosition(final TextView positionText) {
    final String userId = AppPreferences.getInstance().getMemberId();

    // Sorts a copy, so the shared participants list keeps its order.
    viewModel.getParticipants().observe(getViewLifecycleOwner(), new Observer<List<StepClubPlayer>>() {
      @Override
      public void onChanged(List<StepClubPlayer> participants) {
        if (participants == null) {
          return;
        }

        List<StepClubPlayer> sorted = new ArrayList<>(participants);

        Collections.sort(sorted, new Comparator<StepClubPlayer>() {
          @Override
          public int compare(StepClubPlayer first, StepClubPlayer second) {
            // When the second entry is null the comparator returns 1; otherwise players are
            // ordered by steps, highest first.
            if (second == null) {
              return 1;
            }

            return second.getSteps() - first.getSteps();
          }
        });

        ListIterator<StepClubPlayer> iterator = sorted.listIterator();

        while (iterator.hasNext()) {
          StepClubPlayer player = iterator.next();

          if (userId.equals(player.getMemberId())) {
            // After next(), nextIndex is the 1-based rank: the top player gives 1 and the third
            // gives 3. If the user is not in the list, the text is left unchanged.
            String position = StringUtils.getPositionText(iterator.nextIndex(), positionText.getContext());
            positionText.setText(position);
            break;
          }
        }
      }
    });
  }

  private void showNoInternetToast(Context context) {
    if (!NetworkUtil.isNetworkConnected()) {
      Toast.makeText(context, R.string.error_no_internet_game_unsynchronized, Toast.LENGTH_SHORT)
          .show();
    }
  }

  private void bindStepsNumber(final TextView stepsNumberText) {
    // The steps label shows the view model's coins value.
    viewModel.getCoins().observe(getViewLifecycleOwner(), new Observer<Long>() {
      @Override
      public void onChanged(Long coins) {
        stepsNumberText.setText(String.valueOf(coins));
      }
    });
  }

  private void animateBackground(View background) {
    // Moves the background along X from -100 to 200 px over 5 s at constant speed and repeats
    // without end.
    final ObjectAnimator animator = ObjectAnimator.ofFloat(background, "TranslationX", -100F, 200F);
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setInterpolator(new LinearInterpolator());
    animator.setDuration(5000L);
    animator.start();
    backgroundAnimator = animator;

    ValueAnimator.ofFloat(0, 400);
  }

  private void initViewModel() {
    if (viewModel != null) {
      return;
    }

    GameRepository gameRepository = StepClubDependencies.getRepository();

    // Without a current game the view model is built from a cached game instead, and this branch's
    // state observer is not registered.
    if (gameRepository.findCurrentGame() == null) {
      initViewModelFromCache();
    } else {

      GameListLoader clubRepository = StepClubDependencies.getClubRepository();
      viewModel = ViewModelProviders.of(this, new StepsClubViewModel.ViewModelFactory(gameRepository, clubRepository))
          .get(StepsClubViewModel.class);

      // Null is ignored, and any state other than STARTED or LOCALLY_STARTED closes the screen.
      viewModel.getGameState().observe(this, new Observer<StepClubGameState>() {
        @Override
        public void onChanged(StepClubGameState gameState) {
          if (gameState == null) {
            return;
          }

          if (StepClubGameState.STARTED.equals(gameState) ||
              StepClubGameState.LOCALLY_STARTED.equals(gameState)) {
            return;
          }

          FragmentActivity activity = getActivity();

          if (activity != null) {
            activity.onBackPressed();
          }
        }
      });
    }
  }

  // Take the first found cached game and use it
  // and initialise the viewmodel from it
  private void initViewModelFromCache() {
    GameRepository gameRepository = StepClubDependencies.getRepository();
    StepClubGame game = gameRepository
        .findActiveGame();

    // Prefers the active game, then a finished one, and creates a new game only when neither
    // exists.
    if (game == null) {
      game = gameRepository.findGameByState(StepClubGameState.FINISHED);
    }

    if (game == null) {
      game = gameRepository.createGame();
    }

    GameListLoader clubRepository = StepClubDependencies.getClubRepository();
    viewModel = ViewModelProviders.of(this, new StepsClubViewModel.ViewModelFactory(gameRepository, clubRepository))
        .get(StepsClubViewModel.class);

    // Drops any game-state observers owned by this fragment, so on this path state changes do not
    // close the screen.
    viewModel.getGameState().removeObservers(this);
    viewModel.setUserId(game.getUuid());
  }
}
